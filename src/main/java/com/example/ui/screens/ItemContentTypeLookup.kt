/*
 * Maps a numeric index to contentType's result for that list item; an out-of-range index throws.
 */
package com.example.ui.screens

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Same bounds rule: an index outside items throws from List.get.
        return contentType(items.get(index))
    }
}
