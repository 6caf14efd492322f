/*
 * Counts the notifications whose status exactly equals "MENUNGGU" and emits that count downstream
 * once per received list, so an empty list emits zero.
 */
package com.example.data

import com.example.model.NotificationLogItem
import kotlinx.coroutines.flow.FlowCollector

// Menghitung notifikasi yang masih berstatus "MENUNGGU"
class PendingCountCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<List<NotificationLogItem>> {
    override suspend fun emit(value: List<NotificationLogItem>) {
        val count = value.count { item -> item.status == "MENUNGGU" }
        downstream.emit(count)
    }
}
