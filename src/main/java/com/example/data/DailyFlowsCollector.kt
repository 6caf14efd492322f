/*
 * Turns each list of transactions it receives into seven daily income and expense bars, ordered
 * from six days ago to today, and passes them to the downstream collector. The code builds one
 * slot per day with several date spellings. It matches each transaction's date text against those
 * spellings and sums the amounts per slot. It then scales the bar heights against the largest
 * daily amount, which is never taken as less than 100000.
 */
package com.example.data

import com.example.model.DailyFlow
import com.example.model.TransactionItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.flow.FlowCollector

class DailyFlowsCollector(
    private val downstream: FlowCollector<List<DailyFlow>>
) : FlowCollector<List<TransactionItem>> {
    override suspend fun emit(value: List<TransactionItem>) {
            // 1. Buat slot 7 hari ke belakang (dari hari ini mundur sampai 6 hari yang lalu)
            val daysOfWeek = listOf("Min", "Sen", "Sel", "Rab", "Kam", "Jum", "Sab")
            // Month names use the Indonesian locale, so the formatted "dd MMM" text is matched
            // against transaction dates without regard to case.
            val formatter = SimpleDateFormat("dd MMM", Locale("id", "ID"))

            // Counting from 6 down to 0 puts the oldest day first and today last, and each slot
            // moves a fresh Calendar back daysAgo days from now.
            val last7Days = (0..6).reversed().map { daysAgo ->
                val cal = Calendar.getInstance()
                cal.add(Calendar.DAY_OF_YEAR, -daysAgo)
                // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one indexes the list
                // from "Min". For example, Wednesday is 4, which gives index 3, "Rab".
                val dayName = daysOfWeek[(cal.get(Calendar.DAY_OF_WEEK) - 1).coerceIn(0, 6)]
                val dateFull = formatter.format(cal.time)
                val day = cal.get(Calendar.DATE)
                val month = cal.get(Calendar.MONTH) + 1

                // The day and month are zero-padded with ASCII digits, so 5 March gives "05/03".
                // No year is included, so a date from any year with the same day and month also
                // matches.
                val slashDate = String.format(Locale.US, "%02d/%02d", day, month) // 28/05
                val dashDate = String.format(Locale.US, "%02d-%02d", day, month) // 28-05
                val dotDate = String.format(Locale.US, "%02d.%02d", day, month) // 28.05

                DaySlot(
                    dName = dayName,
                    dStr = dateFull,
                    slashP = slashDate,
                    dashP = dashDate,
                    dotP = dotDate,
                    isToday = (daysAgo == 0)
                )
            }

            // With no transactions, every slot gets zero amounts and the 0.05 baseline, and
            // matching and scaling are skipped.
            if (value.isEmpty()) {
                // Selalu pancarkan data walau daftar transaksi kosong
                downstream.emit(last7Days.map { slot ->
                    val finalDName = if (slot.isToday) "Hari Ini" else slot.dName
                    DailyFlow(
                        day = finalDName,
                        income = 0L,
                        expense = 0L,
                        incomePct = 0.05f, // baseline minimum 5%
                        expensePct = 0.05f,
                        netText = "Rp0",
                        isDeficit = false
                    )
                })
            } else {
                // 2. Hitung pemasukan & pengeluaran riil per hari dari list transaksi
                val absoluteStats = last7Days.map { slot ->
                    val daySpecific = value.filter { e ->
                        val transactionDate = e.date
                        // Matching is by substring, so a transaction counts in every slot whose
                        // pattern appears in its date text and in none if no pattern does. The
                        // words "Hari ini" and "Sekarang" match only the today slot.
                        transactionDate.contains(slot.dStr, ignoreCase = true) ||
                                transactionDate.contains(slot.slashP) ||
                                transactionDate.contains(slot.dashP) ||
                                transactionDate.contains(slot.dotP) ||
                                (slot.isToday && (transactionDate.contains("Hari ini", ignoreCase = true) || transactionDate.contains("Sekarang", ignoreCase = true)))
                    }

                    // Income and expense are split on isExpense and summed separately.
                    val inc = daySpecific.filter { !it.isExpense }.sumOf { e -> e.amount }
                    val exp = daySpecific.filter { it.isExpense }.sumOf { e -> e.amount }

                    // Slot hari ini diberi label "Hari Ini"
                    val finalDName = if (slot.isToday) "Hari Ini" else slot.dName
                    Triple(finalDName, inc, exp)
                }

                // 3. Scaling Asli (Absolute Mathematical Scale)
                // Mengonversi angka mutlak menjadi fraksi tinggi. Referensi minimum 100.000 Rupiah
                val maxVal = absoluteStats.mapNotNull { maxOf(it.second, it.third).toFloat() }.maxOrNull()?.takeIf { it > 100000f } ?: 100000f

                val result = absoluteStats.map { (dn, inc, exp) ->
                    val incRatio = if (inc > 0L) (inc / maxVal).coerceIn(0.12f, 1f) else 0.05f
                    val expRatio = if (exp > 0L) (exp / maxVal).coerceIn(0.12f, 1f) else 0.05f

                    // A net of zero shows "+". Only the absolute value is compacted, and the sign
                    // is prefixed separately.
                    val net = inc - exp
                    DailyFlow(
                        day = dn,
                        income = inc,
                        expense = exp,
                        incomePct = incRatio,
                        expensePct = expRatio,
                        netText = "${if (net >= 0) "+" else "-"}Rp${AppDataRepository.formatCompactNumber(abs(net))}",
                        isDeficit = net < 0
                    )
                }
                // One seven-item list is emitted for each upstream list.
                downstream.emit(result)
            }
    }
}
