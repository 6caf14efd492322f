package com.example.ui.screens

import com.example.model.ChatMessage

/**
 * Always returns null for any message, including a null one.
 */
private object ChatNullItemLambda : (ChatMessage?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") p1: ChatMessage?) = null
}
