package com.example.ui.components

import com.example.model.AccountItem

/**
 * Private to this file, so only code in this file can build or read it.
 */
private data class AccountFlowItem(
    val account: AccountItem,
    val incAmount: Long,
    val expAmount: Long,
    val totalFlow: Long
)
