/*
 * Holds one account's name, type, balance (zero unless given) and optional account number.
 */
package com.example.model

data class AccountItem(
    val id: String,
    val name: String,
    val type: String,
    val balance: Long = 0L,
    val accountNumber: String? = null
)
