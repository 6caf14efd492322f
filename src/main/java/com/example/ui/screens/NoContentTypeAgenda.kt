/*
 * Callable object that maps any item, including null, to null.
 */
package com.example.ui.screens

object NoContentTypeAgenda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
