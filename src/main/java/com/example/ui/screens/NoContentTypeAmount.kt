package com.example.ui.screens

// Default content type for amount chip items: none.
object NoContentTypeAmount : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
