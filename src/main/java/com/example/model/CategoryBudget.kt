/*
 * Pairs a category's budget limit with its spent amount, which starts at zero.
 */
package com.example.model

data class CategoryBudget(
    val categoryName: String,
    val budgetLimit: Long,
    val spentAmount: Long = 0L
)
