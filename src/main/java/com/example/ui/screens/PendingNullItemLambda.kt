package com.example.ui.screens

import com.example.model.NotificationLogItem

/**
 * Always yields null for any log item, including a null one.
 */
private object PendingNullItemLambda : (NotificationLogItem?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") p1: NotificationLogItem?) = null
}
