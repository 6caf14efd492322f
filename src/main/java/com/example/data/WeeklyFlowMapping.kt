/*
 * Wraps a transaction-list flow so each list it emits passes through WeeklyFlowMappingCollector,
 * which sends four weekly summaries to the downstream collector.
 */
package com.example.data

import com.example.model.TransactionItem
import com.example.model.WeeklyFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WeeklyFlowMapping(
    private val source: Flow<List<TransactionItem>>
) : Flow<List<WeeklyFlow>> {
    override suspend fun collect(collector: FlowCollector<List<WeeklyFlow>>) {
        source.collect(WeeklyFlowMappingCollector(collector))
    }
}
