package com.example.ui.components

import kotlin.jvm.internal.Lambda

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * A non-Number or out-of-range index throws here, as for keys.
     */
    override fun invoke(index: Any?) = contentType(items[(index as Number).toInt()])
}
