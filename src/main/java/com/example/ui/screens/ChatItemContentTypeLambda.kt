package com.example.ui.screens

import com.example.model.ChatMessage

private class ChatItemContentTypeLambda(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    /**
     * Same index lookup as the key mapper, but yields the message's content type.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
