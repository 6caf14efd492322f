/*
 * Shows the assistant balloon as a Material 3 alert dialog built from two repository flows, the
 * pending-review count and the chat message list. Both are collected as Compose state, so an open
 * balloon redraws as soon as either one changes. The dialog itself does no navigation: each button
 * calls the caller's open callback first and then onDismiss, and tapping outside or pressing back
 * calls only onDismiss.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.AppDataRepository
import com.example.ui.theme.PrimaryEmerald

/**
 * A small prompt from the assistant: how many entries wait for review and the last chat line,
 * with a way into the review and into the chat. Either choice also closes the balloon.
 */
@Composable
fun AiChatBalloonDialog(
    repository: AppDataRepository,
    onDismiss: () -> Unit,
    onOpenAuditModal: () -> Unit,
    onOpenChatModal: () -> Unit
) {
    // collectAsState without an initial value takes the flow's current value, so the first frame
    // already shows a real count.
    val pendingCount by repository.pendingCount.collectAsState()
    val chatMessages by repository.chatMessages.collectAsState()
    // Only the newest message is previewed; an empty chat gives null, and the preview box is then
    // left out.
    val lastMessage = chatMessages.lastOrNull()

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Filled.SmartToy, contentDescription = null, tint = PrimaryEmerald) },
        title = { Text("Asisten AturAI") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any count of zero or below gets the "nothing waiting" wording; for example, 3
                // gives "3 entri menunggu tinjauan."
                Text(
                    text = if (pendingCount > 0) "$pendingCount entri menunggu tinjauan." else "Tidak ada entri yang menunggu tinjauan.",
                    style = MaterialTheme.typography.bodyMedium
                )
                if (lastMessage != null) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh
                    ) {
                        // The prefix is chosen from isUser, and text past three lines is clipped,
                        // because no overflow style is set.
                        Text(
                            text = (if (lastMessage.isUser) "Kamu: " else "AturAI: ") + lastMessage.text,
                            modifier = Modifier.padding(10.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 3,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onOpenAuditModal(); onDismiss() },
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryEmerald)
            ) {
                Text("Tinjau Sekarang")
            }
        },
        dismissButton = {
            TextButton(onClick = { onOpenChatModal(); onDismiss() }) {
                Text("Chat dengan AI")
            }
        },
        shape = RoundedCornerShape(24.dp)
    )
}
