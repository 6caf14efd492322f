package com.example.ui.components

import kotlin.jvm.internal.Lambda

/** Maps a list index to the key of the item at that index. */
internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any>(1), (Any?) -> Any {
    /**
     * index must be a Number within items' bounds; otherwise this throws.
     */
    override fun invoke(index: Any?) = key(items[(index as Number).toInt()])
}
