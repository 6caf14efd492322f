package com.example.ui.components

import kotlin.jvm.internal.Lambda

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * A non-Number or out-of-range p1 throws here, as for keys.
     */
    override fun invoke(p1: Any?) = contentType(items[(p1 as Number).toInt()])
}
