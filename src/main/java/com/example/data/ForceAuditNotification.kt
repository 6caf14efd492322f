package com.example.data

import com.example.data.ai.GeminiApiService
import com.example.model.NotificationLogItem
import com.example.model.TransactionSource

suspend fun AppDataRepository.forceAuditNotification(log: NotificationLogItem, logId: String) {
        // Parsing runs before any write, so a parse failure leaves both the ledger and the log
        // untouched.
        val parsed = GeminiApiService.getInstance().parseNotificationText(log.appName, log.text, log.packageName)

        // 1. Save to transactions ledger
        addTransaction(
            title = parsed.merchant,
            subtitle = "${parsed.sourceName} • Audit Manual AI",
            amount = parsed.amount,
            isExpense = parsed.isExpense,
            account = parsed.account,
            category = parsed.category,
            source = TransactionSource.AI_NOTIF,
            techTag = "AI Notif • Manual Audit",
            note = log.text
        )

        // 2. Update Notification Log record status
        val updatedLogs = _notificationLogs.value.map {
            // Only the log with this id is marked. An unmatched id still adds the transaction.
            if (it.id == logId) {
                it.copy(
                    isRecorded = true,
                    statusNote = "Tercatat di Keuangan: ${parsed.category} (${AppDataRepository.formatRupiah(parsed.amount)})"
                )
            } else it
        }
        // Replaces the whole log list with the mapped copy.
        updateNotificationLogs(updatedLogs)
    }
