/*
 * Immutable record of one transaction, with its input source, display texts and optional voice,
 * receipt and note data.
 */
package com.example.model

/**
 * The three nullable fields default to null, and isVerified defaults to true.
 */
data class TransactionItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val amount: Long,
    val isExpense: Boolean,
    val date: String,
    val time: String,
    val account: String,
    val category: String,
    val inputSource: TransactionSource,
    val sourceBadgeText: String,
    val voiceTranscript: String? = null,
    val isVerified: Boolean = true,
    val receiptItemCount: Int? = null,
    val note: String? = null
)
