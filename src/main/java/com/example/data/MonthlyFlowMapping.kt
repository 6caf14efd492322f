/*
 * Wraps a transaction-list flow so each list it emits passes through MonthlyFlowMappingCollector,
 * which sends six monthly summaries to the downstream collector.
 */
package com.example.data

import com.example.model.MonthlyFlow
import com.example.model.TransactionItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MonthlyFlowMapping(
    private val source: Flow<List<TransactionItem>>
) : Flow<List<MonthlyFlow>> {
    override suspend fun collect(collector: FlowCollector<List<MonthlyFlow>>) {
        source.collect(MonthlyFlowMappingCollector(collector))
    }
}
