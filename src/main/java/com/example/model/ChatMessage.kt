/*
 * Immutable chat entry; quick action and suggested prompt default null.
 */
package com.example.model

data class ChatMessage(
    val id: String,
    val isUser: Boolean,
    val text: String,
    val timestamp: String,
    val quickActionType: String? = null,
    val suggestedPrompt: String? = null
)
