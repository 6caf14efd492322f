package com.example.model

/**
 * Each bullet point is a (text, tag) pair. Timestamp is kept as text, and isChecked starts false.
 */
data class AiInsightItem(
    val id: String,
    val title: String,
    val bulletPoints: List<Pair<String, String>>,
    val timestamp: String,
    val isChecked: Boolean = false
)
