package com.example.data

import com.example.data.ai.GeminiApiService
import com.example.data.db.ChatMessageEntity
import com.example.model.ChatMessage
import java.util.UUID

internal suspend fun AppDataRepository.sendChatMessageBody(
    userText: String,
    currentMsgs: List<ChatMessage>
) {
    val replyText = GeminiApiService.getInstance().generateChatReply(userText, currentMsgs)
    val newBotMsg = ChatMessage(
        id = "msg-${System.currentTimeMillis()}-${UUID.randomUUID()}",
        isUser = false,
        text = replyText,
        timestamp = "Sekarang"
    )
    
    // Appended to the in-memory list first, so the reply still shows when database is null and the
    // insert is skipped.
    _chatMessages.value = _chatMessages.value + newBotMsg
    database?.dao()?.insertChatMessage(ChatMessageEntity.fromModel(newBotMsg))
}
