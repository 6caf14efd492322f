package com.example.ui.screens

import com.example.model.ChatMessage

private class ChatItemKeyLambda(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    /**
     * Maps a list index to its message's key; an out-of-range index throws.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
