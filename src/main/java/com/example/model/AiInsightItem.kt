package com.example.model

import unnamed.BulletPoint

/**
 * Timestamp is kept as text, and isChecked starts false.
 */
data class AiInsightItem(
    val id: String,
    val title: String,
    val bulletPoints: List<BulletPoint>,
    val timestamp: String,
    val isChecked: Boolean = false
)
