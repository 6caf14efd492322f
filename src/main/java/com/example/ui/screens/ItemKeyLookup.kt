/*
 * Maps a numeric index to key's result for the item at that index in items.
 */
package com.example.ui.screens

import unnamed.d51
import unnamed.er1

class ItemKeyLookup(private val key: d51, private val items: List<*>) : er1(1), d51 {
    override fun invoke(p1: Any?): Any? {
        return key.invoke(items[(p1 as Number).toInt()])
    }
}
