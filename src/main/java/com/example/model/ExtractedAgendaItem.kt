/*
 * Immutable agenda item holding its source snippet, date, time, and optional place, reminder,
 * conflict and status texts.
 */
package com.example.model

/**
 * Defaults: accuracy 98, a preset reminder text, and both approved and ignored false.
 */
data class ExtractedAgendaItem(
    val id: String,
    val typeName: String,
    val title: String,
    val accuracyPct: Int = 98,
    val sourceSnippet: String,
    val dateText: String,
    val timeText: String,
    val locationOrPlatform: String? = null,
    val reminderText: String? = "Pengingat: 15 Menit Sebelum",
    val conflictWarning: String? = null,
    val safeStatusText: String? = null,
    val isApproved: Boolean = false,
    val isIgnored: Boolean = false
)
