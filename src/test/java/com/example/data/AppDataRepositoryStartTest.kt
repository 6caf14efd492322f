/*
 * Checks what AppDataRepository does when it starts. Rows written straight into Room must reach
 * its flows, totals and alarms, and stored notification logs must be pruned by age, first on load
 * and again by setAutoHapusLog. Each test seeds storage before its single initDatabase call. It
 * then reads the results, polling with eventually wherever the load runs in the background.
 */
package com.example.data

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.AgendaEntity
import com.example.data.db.AppDatabase
import com.example.data.db.TransactionEntity
import com.example.model.AgendaItem
import com.example.model.TransactionItem
import com.example.model.TransactionSource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Jobs of the repository's start. Each test has a sandbox of its own (its instrumented package
 * names no class), so it is the first to start the process-wide repository.
 */
@RunWith(RobolectricTestRunner::class)
class AppDataRepositoryStartTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = AppDataRepository.getInstance()

    @Test
    @Config(instrumentedPackages = ["sandbox.start.load"])
    fun initDatabaseLoadsStoredTransactionsAndAgendas() {
        val besok = hariKe(1)
        // An income of 1,000,000. The copy below changes only the listed fields, so kopi becomes a
        // 250,000 expense that shares gaji's date, time and account.
        val gaji = TransactionItem("t1", "Gaji", "Kantor", 1_000_000, false, hariKe(0), "08:00", "BCA", "Pemasukan", TransactionSource.MANUAL, "Manual")
        val kopi = gaji.copy(id = "t2", title = "Kopi", amount = 250_000, isExpense = true, category = "Makanan & Minuman")
        val rapat = AgendaItem("a1", "Rapat", "Kerja", besok, "10:00", "11:00")
        val dao = AppDatabase.getDatabase(context).appDao()
        runBlocking {
            dao.insertTransactions(listOf(gaji, kopi).map { TransactionEntity.fromModel(it) })
            dao.insertAgenda(AgendaEntity.fromModel(rapat))
        }

        repo.initDatabase(context)
        // The two lists fill in the background, so both are read together and polling stops only
        // once both transactions and the agenda have arrived.
        eventually({ repo.transactions.value to repo.agendas.value }) { it.first.size == 2 && it.second.isNotEmpty() }
        assertEquals(setOf(gaji, kopi), repo.transactions.value.toSet())
        assertEquals(listOf(rapat), repo.agendas.value)
        // The totals come from the loaded rows: income 1,000,000, expense 250,000, and balance
        // 1,000,000 − 250,000 = 750,000.
        assertEquals(listOf(1_000_000L, 250_000L, 750_000L), listOf(repo.income.value, repo.expense.value, repo.balance.value))
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The loaded agenda starts tomorrow at 10:00, so the load itself schedules one alarm
        // fifteen minutes earlier, at 09:45, without any add call.
        assertEquals(listOf(waktu(besok, 9, 45)), eventually({ alarms.scheduledAlarms }) { it.isNotEmpty() }.map { it.triggerAtTime })
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.start.retention"])
    fun setAutoHapusLogPrunesOlderLogsExceptPending() {
        // One day in milliseconds; the ages below are multiples of it, counted back from now.
        val hari = 86_400_000L
        val now = System.currentTimeMillis()
        // Builds one stored log in the JSON shape the repository reads back. Its age comes from
        // createdAt; timestamp is left empty.
        fun log(title: String, status: String, createdAt: Long) =
            """{"id":"$title","packageName":"p","appName":"A","title":"$title","text":"t","timestamp":"","isAuditedByAi":false,"auditReason":"","status":"$status","createdAt":$createdAt}"""
        val prefs = context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
        // Four logs aged 1, 5, 5 and 9 days are stored under notif_logs before the repository
        // loads them.
        prefs.edit().putString("notif_logs", "[" + listOf(
            log("baru", "DILEWATI", now - hari),
            log("tunggu", "MENUNGGU", now - 5 * hari),
            log("lama", "DILEWATI", now - 5 * hari),
            log("usang", "DILEWATI", now - 9 * hari)
        ).joinToString(",") + "]").commit()

        repo.initDatabase(context)
        // The load already drops the 9-day-old log and keeps the 5-day-old ones, so the starting
        // window lies between five and nine days. The stored order is kept.
        assertEquals(listOf("baru", "tunggu", "lama"), repo.notificationLogs.value.map { it.title })
        repo.setAutoHapusLog(context, 3)
        // With a 3-day window, "lama" (5 days, DILEWATI) goes, while "tunggu" of the same age
        // stays because its status is MENUNGGU.
        assertEquals(listOf("baru", "tunggu"), repo.notificationLogs.value.map { it.title })
        // The chosen window is also written to prefs, so it is there on the next start.
        assertEquals(3, prefs.getInt("log_auto_hapus_hari", 0))
    }
}
