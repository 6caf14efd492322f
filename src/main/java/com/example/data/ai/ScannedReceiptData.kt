/*
 * Carries values read from a scanned receipt, defaulting to an expense paid "Tunai" with blank
 * date and time.
 */
package com.example.data.ai

data class ScannedReceiptData(
    val title: String,
    val amount: Long,
    val category: String,
    val itemCount: Int,
    val rawNote: String?,
    val isExpense: Boolean = true,
    val date: String = "",
    val time: String = "",
    val paymentMethod: String = "Tunai"
)
