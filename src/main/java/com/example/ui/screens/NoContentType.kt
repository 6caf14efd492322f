package com.example.ui.screens

// Default content type for account list items: none.
object NoContentType : (Any?) -> Any? {
    /**
     * Gives every item the same null type, whatever its value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
