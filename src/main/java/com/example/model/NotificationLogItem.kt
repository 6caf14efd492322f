/*
 * Immutable record of one logged notification, with its audit result and optional transaction
 * details.
 */
package com.example.model

/**
 * The first eight properties are required; the rest default to fixed strings, empty strings or
 * zero.
 */
data class NotificationLogItem(
    val id: String,
    val packageName: String,
    val appName: String,
    val title: String,
    val text: String,
    val timestamp: String,
    val isAuditedByAi: Boolean,
    val auditReason: String,
    val status: String = "DILEWATI",
    val kind: String = "LAIN",
    val amount: Long = 0L,
    val category: String = "",
    val merchant: String = "",
    val account: String = "",
    val date: String = "",
    val time: String = "",
    val createdAt: Long = 0L
)
