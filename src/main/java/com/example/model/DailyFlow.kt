/*
 * Holds one day's income, expense, their percentages and net label.
 */
package com.example.model

data class DailyFlow(
    val day: String,
    val income: Long,
    val expense: Long,
    val incomePct: Float,
    val expensePct: Float,
    val netText: String,
    val isDeficit: Boolean = false
)
