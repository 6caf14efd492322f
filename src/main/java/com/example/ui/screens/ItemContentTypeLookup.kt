/*
 * Maps a numeric index to contentType's result for that list item; an out-of-range index throws.
 */
package com.example.ui.screens

import unnamed.d51
import unnamed.er1

class ItemContentTypeLookup(private val contentType: d51, private val items: List<*>) : er1(1), d51 {
    override fun invoke(p1: Any?): Any? {
        return contentType.invoke(items[(p1 as Number).toInt()])
    }
}
