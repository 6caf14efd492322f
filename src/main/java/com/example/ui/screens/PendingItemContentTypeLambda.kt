package com.example.ui.screens

import com.example.model.NotificationLogItem

private class PendingItemContentTypeLambda(
    private val contentType: (NotificationLogItem) -> Any?,
    private val items: List<NotificationLogItem>
) : (Int) -> Any? {
    /**
     * Same index lookup as the key mapper, but yields the item's content type.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
