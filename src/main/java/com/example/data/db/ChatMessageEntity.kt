/*
 * Room row type for chat_messages and its mapping to and from the ChatMessage model. The round
 * trip is not symmetric for createdAt, which exists only on the entity.
 */
package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.model.ChatMessage

@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey
    val id: String,
    val isUser: Boolean,
    val text: String,
    val timestamp: String,
    val quickActionType: String? = null,
    val suggestedPrompt: String? = null,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * createdAt is dropped here because the model has no matching field.
     */
    fun toModel(): ChatMessage {
        return ChatMessage(
            id = id,
            isUser = isUser,
            text = text,
            timestamp = timestamp,
            quickActionType = quickActionType,
            suggestedPrompt = suggestedPrompt
        )
    }

    companion object {
        /**
         * createdAt falls back to the constructor default (the current clock), so converting the
         * same message twice yields different createdAt values.
         */
        fun fromModel(model: ChatMessage): ChatMessageEntity {
            return ChatMessageEntity(
                id = model.id,
                isUser = model.isUser,
                text = model.text,
                timestamp = model.timestamp,
                quickActionType = model.quickActionType,
                suggestedPrompt = model.suggestedPrompt
            )
        }
    }
}
