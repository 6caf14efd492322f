/*
 * Wraps a transaction-list flow, so each collection runs upstream and emits a seven-day DailyFlow
 * list for every transaction list received.
 */
package com.example.data

import com.example.model.DailyFlow
import com.example.model.TransactionItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DailyFlowsFlow(
    private val upstream: Flow<List<TransactionItem>>
) : Flow<List<DailyFlow>> {
    override suspend fun collect(collector: FlowCollector<List<DailyFlow>>) {
        upstream.collect(DailyFlowsCollector(collector))
    }
}
