package com.example.model

/**
 * Struktur data ekstraksi dari teks mentah.
 */
data class ExtractedFinancialItem(
    val id: String,
    val typeName: String,
    val title: String,
    val accuracyPct: Int = 99,
    val sourceSnippet: String,
    val amount: Long,
    val tagOrAccount: String,
    val dueDate: String? = null,
    val transactionDate: String? = null,
    val reminderText: String? = null,
    val budgetCategory: String? = null,
    val budgetWarning: String? = null,
    val simulationNote: String? = null,
    val isApproved: Boolean = false,
    val isIgnored: Boolean = false
)
