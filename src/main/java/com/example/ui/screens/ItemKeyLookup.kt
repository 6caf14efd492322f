/*
 * Maps a numeric index to key's result for the item at that index in items.
 */
package com.example.ui.screens

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // index must index into items, otherwise List.get throws IndexOutOfBoundsException.
        return key(items.get(index))
    }
}
