/*
 * Turns a list index into a key by passing items[index] to key.
 */
package com.example.ui.screens

class NotificationItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
