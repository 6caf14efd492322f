/*
 * Flow collector that calls the repository's simpanNotifLogs once for every emitted list of
 * notification log items, without passing that list along.
 */
package com.example.data

import com.example.model.NotificationLogItem
import kotlinx.coroutines.flow.FlowCollector

class SimpanNotifLogsCollector(
        private val repository: AppDataRepository
    ) : FlowCollector<List<NotificationLogItem>> {
        override suspend fun emit(value: List<NotificationLogItem>) {
            repository.simpanNotifLogs()
        }
    }
