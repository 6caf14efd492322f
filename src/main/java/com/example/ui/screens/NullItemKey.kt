package com.example.ui.screens

object NullItemKey : (Any?) -> Nothing? {
    /**
     * Yields null for every item, whatever its value or type.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
