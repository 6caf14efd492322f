/*
 * Maps a list index to the key of the amount pair there.
 */
package com.example.ui.screens

class AmountItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Pair<Long, String>>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
