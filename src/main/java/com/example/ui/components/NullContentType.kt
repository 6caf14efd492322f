package com.example.ui.components

import kotlin.jvm.internal.Lambda

/** Default content type provider that gives every item no content type. */
internal object NullContentType : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * Null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?) = null
}
