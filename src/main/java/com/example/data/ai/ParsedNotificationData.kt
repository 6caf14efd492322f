/*
 * Holds one parsed transaction; isExpense is false for incoming money.
 */
package com.example.data.ai

data class ParsedNotificationData(
    val merchant: String,
    val amount: Long,
    val category: String,
    val isExpense: Boolean,
    val account: String,
    val sourceName: String
)
