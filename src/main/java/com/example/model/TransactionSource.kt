/*
 * Lists the ways a transaction can be entered, each with a display label.
 */
package com.example.model

enum class TransactionSource(val label: String) {
    AI_SCAN("AI Scan"),
    AI_NOTIF("AI Notif"),
    AI_VOICE("AI Voice"),
    MANUAL("Manual")
}
