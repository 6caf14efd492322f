/*
 * One week's income, expense and net values, with netText and savingRatio kept as strings.
 */
package com.example.model

data class WeeklyFlow(
    val week: String,
    val income: Long,
    val expense: Long,
    val net: Long,
    val netText: String,
    val savingRatio: String
)
