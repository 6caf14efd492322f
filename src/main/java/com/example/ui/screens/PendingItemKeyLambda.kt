package com.example.ui.screens

import com.example.model.NotificationLogItem

private class PendingItemKeyLambda(
    private val key: (NotificationLogItem) -> Any,
    private val items: List<NotificationLogItem>
) : (Int) -> Any? {
    /**
     * Maps an index to its log item's key; an out-of-range index throws.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
