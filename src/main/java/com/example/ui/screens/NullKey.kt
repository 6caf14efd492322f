/*
 * Single-argument function object that ignores its argument and always returns null.
 */
package com.example.ui.screens

object NullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
