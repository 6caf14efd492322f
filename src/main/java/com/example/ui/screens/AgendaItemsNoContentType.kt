package com.example.ui.screens

/**
 * Yields null for every element, so no item gets a content type.
 */
object AgendaItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
