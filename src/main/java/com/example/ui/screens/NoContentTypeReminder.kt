/*
 * Single-argument function object that ignores its argument and always returns null.
 */
package com.example.ui.screens

object NoContentTypeReminder : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
