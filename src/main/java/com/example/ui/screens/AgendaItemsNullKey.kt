package com.example.ui.screens

/**
 * Yields null for every element, so no item gets an explicit key.
 */
object AgendaItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(obj: Any?): Nothing? = null
}
