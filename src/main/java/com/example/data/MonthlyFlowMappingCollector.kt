/*
 * Turns each emitted transaction list into six MonthlyFlow entries, one per fixed month label, and
 * forwards them in a single emit. Months are derived from whole-list totals, not transaction
 * dates.
 */
package com.example.data

import com.example.model.MonthlyFlow
import com.example.model.TransactionItem
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

class MonthlyFlowMappingCollector(
    private val collector: FlowCollector<List<MonthlyFlow>>
) : FlowCollector<List<TransactionItem>> {
    override suspend fun emit(value: List<TransactionItem>) {
        val currentTransactions = value
        
        val monthsList = listOf("Jan", "Feb", "Mar", "Apr", "Mei", "Jun")
        
        val results = monthsList.mapIndexed { i, label ->
            if (currentTransactions.isEmpty()) {
                // An empty list yields zeroed entries labelled "Rp0" with no sign, unlike the
                // signed label built below.
                MonthlyFlow(label, 0L, 0L, 0L, "Rp0")
            } else {
                var incTotal = 0L
                var expTotal = 0L
                currentTransactions.forEach { item ->
                    if (item.isExpense) {
                        expTotal += item.amount
                    } else {
                        incTotal += item.amount
                    }
                }
                
                // Full totals go to index 3; the other months get a sixth of the totals with a floor
                val finalIncome = if (i == 3) incTotal else maxOf(incTotal / 6, 1200000L)
                // With an income total of 6,000,000, index 3 gets 6,000,000 and other months get
                // max(1,000,000, 1,200,000) = 1,200,000.
                val finalExpense = if (i == 3) expTotal else maxOf(expTotal / 6, 600000L)
                val net = finalIncome - finalExpense
                
                // Zero net counts as positive and gets a plus sign; a negative net is formatted
                // from its absolute value behind a minus.
                val labelDisplay = if (net >= 0) "+Rp${AppDataRepository.formatCompactNumber(net)}" else "-Rp${AppDataRepository.formatCompactNumber(abs(net))}"
                MonthlyFlow(label, finalIncome, finalExpense, net, labelDisplay)
            }
        }
        collector.emit(results)
    }
}
