/*
 * Turns each emitted transaction list into four WeeklyFlow entries and forwards them in one emit.
 * Weeks are assigned by position in the list, not by date, so each entry sums the income and
 * expenses of every fourth item.
 */
package com.example.data

import com.example.model.TransactionItem
import com.example.model.WeeklyFlow
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

class WeeklyFlowMappingCollector(
    private val collector: FlowCollector<List<WeeklyFlow>>
) : FlowCollector<List<TransactionItem>> {
    override suspend fun emit(value: List<TransactionItem>) {
        val currentTransactions = value
        
        val weekLabels = listOf("Mgg 1", "Mgg 2", "Mgg 3", "Mgg 4")
        
        val results = weekLabels.mapIndexed { week, label ->
            if (currentTransactions.isEmpty()) {
                WeeklyFlow(label, 0L, 0L, 0L, "Rp0", "0%")
            } else {
                // Items are spread over the 4 weeks by their position in the list
                var inAmount = 0L
                var outAmount = 0L
                // Every item is scanned once per week label; the fifth item (index 4) falls into
                // week 0, "Mgg 1".
                currentTransactions.forEachIndexed { index, item ->
                    val weekIdx = index % 4
                    if (weekIdx == week) {
                        if (item.isExpense) {
                            outAmount += item.amount
                        } else {
                            inAmount += item.amount
                        }
                    }
                }
                
                val net = inAmount - outAmount
                // The ratio is net over income: income 1,000,000 and expenses 250,000 give
                // "75.0%". Locale.US keeps a dot as the decimal separator, and zero income yields
                // "0%" instead of dividing by zero.
                val savingRatio = if (inAmount > 0L) "%.1f%%".format(Locale.US, (net / inAmount.toFloat()) * 100f) else "0%"
                
                val labelDisplay = if (net >= 0) "+Rp${AppDataRepository.formatCompactNumber(net)}" else "-Rp${AppDataRepository.formatCompactNumber(abs(net))}"
                WeeklyFlow(label, inAmount, outAmount, net, labelDisplay, savingRatio)
            }
        }
        collector.emit(results)
    }
}
