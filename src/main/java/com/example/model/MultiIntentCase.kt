/*
 * Pairs one raw text with one financial item and one agenda item; accuracyPct defaults to 98 and
 * isApplied to false.
 */
package com.example.model

data class MultiIntentCase(
    val id: String,
    val sourcePlatform: String,
    val timestamp: String,
    val rawText: String,
    val accuracyPct: Int = 98,
    val financialItem: ExtractedFinancialItem,
    val agendaItem: ExtractedAgendaItem,
    val isApplied: Boolean = false
)
