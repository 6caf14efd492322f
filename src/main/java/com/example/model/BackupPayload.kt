/*
 * Bundles transactions and agendas with a version and export time, all defaulting to empty.
 */
package com.example.model

data class BackupPayload(
    val version: Int = 1,
    val exportedAt: Long = 0L,
    val transactions: List<TransactionItem> = emptyList(),
    val agendas: List<AgendaItem> = emptyList()
)
