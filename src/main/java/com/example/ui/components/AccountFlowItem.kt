package com.example.ui.components

import com.example.model.AccountItem

/**
 * Money in and out of one account over a period, with their sum.
 */
data class AccountFlowItem(
    val account: AccountItem,
    val incAmount: Long,
    val expAmount: Long,
    val totalFlow: Long
)
