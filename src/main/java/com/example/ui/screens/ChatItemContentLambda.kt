package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.model.ChatMessage

/**
 * Renders the chat bubble at a given index; option taps are routed by their text.
 */
private class ChatItemContentLambda(
    private val items: List<ChatMessage>,
    private val onSwitchToAudit: () -> Unit,
    private val onSendMessage: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(@Suppress("UNUSED_PARAMETER") p1: LazyItemScope, p2: Int) {
        val msg = items[p2]
        ChatBubbleItem(msg) { timeOpt ->
            // A "Tinjau" option opens the audit review instead of sending a message
            if (timeOpt.contains("Tinjau")) {
                onSwitchToAudit()
            } else {
                // The tapped option's text is sent unchanged.
                onSendMessage(timeOpt)
            }
        }
    }
}
