package com.example.ui.screens

/**
 * Only two modes exist, so a when over it is exhaustive with two branches.
 */
enum class AiScreenMode {
    AUDIT_REVIEW,
    CHAT_ASSISTANT
}
