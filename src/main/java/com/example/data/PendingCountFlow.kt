/*
 * Exposes a notification-list flow as an Int flow, where each collection starts a new upstream
 * collection that emits pending counts.
 */
package com.example.data

import com.example.model.NotificationLogItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PendingCountFlow(
    private val upstream: Flow<List<NotificationLogItem>>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(PendingCountCollector(collector))
    }
}
