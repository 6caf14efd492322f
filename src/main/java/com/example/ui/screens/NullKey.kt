/*
 * Single-argument function object that ignores its argument and always returns null.
 */
package com.example.ui.screens

import unnamed.d51
import unnamed.er1

object NullKey : er1(1), d51 {
    override fun invoke(p1: Any?): Any? { return null }
}
