/*
 * Per-month income, expense and net; nothing here checks that net equals income minus expense.
 */
package com.example.model

data class MonthlyFlow(
    val month: String,
    val income: Long,
    val expense: Long,
    val net: Long,
    val netText: String
)
