/*
 * Holds the polling and date helpers used across these tests, and checks AppDataRepository's
 * in-memory state together with its Room rows, alarms, notifications and prefs. The assertions
 * show that totals, lists and alarms change as soon as a repository call returns, while Room rows
 * and some counters appear later; those later values are read through eventually. setUp starts the
 * repository once per sandbox and then clears all data and waits for Room to be empty, so each
 * test starts blank. Alarms are read from the first test's context, because the repository keeps
 * that one.
 */
package com.example.data

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.AgendaEntity
import com.example.data.db.AppDatabase
import com.example.data.db.TransactionEntity
import com.example.model.AgendaItem
import com.example.model.KonflikAgenda
import com.example.model.TransactionItem
import com.example.model.TransactionSource
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Waits up to five seconds for the repository's background work to reach [done]. */
fun <T> eventually(read: suspend () -> T, done: (T) -> Boolean): T {
    // The deadline is five seconds. After it passes, the last value is returned instead of an
    // error, so the caller's assertion shows what was actually read.
    val until = System.currentTimeMillis() + 5_000
    while (true) {
        // read may suspend, as a Room flow's first() does, so each poll runs it in runBlocking.
        val value = runBlocking { read() }
        if (done(value) || System.currentTimeMillis() > until) return value
        // Work that resumes on the main thread (Dispatchers.Main) goes on only while its looper idles.
        shadowOf(Looper.getMainLooper()).idle()
        // A short pause between polls so the background writers get time to run.
        Thread.sleep(20)
    }
}

/** "yyyy-MM-dd" for the day [days] from today. */
fun hariKe(days: Int): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + days * 86_400_000L))

/**
 * Epoch millis for a local date at jam:menit. parse sets the time to local midnight, so seconds
 * and milliseconds are zero; for example, waktu("2030-01-10", 9, 45) is 09:45:00.000 on that day.
 * The !! throws on a date that does not parse.
 */
fun waktu(date: String, jam: Int, menit: Int): Long = Calendar.getInstance().apply {
    time = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)!!
    set(Calendar.HOUR_OF_DAY, jam)
    set(Calendar.MINUTE, menit)
}.timeInMillis

/**
 * The repository is a process singleton that keeps the context of its first initDatabase. This
 * class has a sandbox of its own (the instrumented package below names no class), so its first
 * test is the one that starts the repository, and [repoContext] is that test's context.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["sandbox.repository"])
class AppDataRepositoryTest {
    companion object {
        /**
         * Set by the first setUp only. The companion lives as long as this sandbox's class loader,
         * so later tests see the value.
         */
        var repoContext: Context? = null
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = AppDataRepository.getInstance()
    private val dao = AppDatabase.getDatabase(context).appDao()

    /**
     * Reads the AlarmManager of the context the repository kept, because that is where it
     * schedules, even when a later test has a different application context.
     */
    private fun alarms() = shadowOf(repoContext!!.getSystemService(AlarmManager::class.java)).scheduledAlarms

    private fun dbTransactions() = eventually({ dao.getAllTransactions().first() }) { true }

    @Before
    fun setUp() {
        // Only the first test in the sandbox seeds Room and starts the repository.
        if (repoContext == null) {
            repoContext = context
            // A stored row tells when initDatabase's background load has finished.
            runBlocking {
                // Without these rows the loaded lists would stay empty, and the wait below would
                // only end at its timeout.
                dao.insertTransaction(TransactionEntity.fromModel(TransactionItem("t0", "x", "", 1, true, hariKe(0), "", "", "", TransactionSource.MANUAL, "")))
                dao.insertAgenda(AgendaEntity.fromModel(AgendaItem("a0", "x", "", hariKe(0), "", "")))
            }
            repo.initDatabase(context)
            eventually({ repo.transactions.value to repo.agendas.value }) { it.first.isNotEmpty() && it.second.isNotEmpty() }
        }
        // Clears everything before each test. The next line waits until Room is empty too, so
        // earlier tests' background writes cannot leak into this one.
        repo.resetAllLocalData(true)
        eventually({ dao.getAllTransactions().first() + dao.getAllAgendas().first() }) { it.isEmpty() }
    }

    @Test
    fun addEditDeleteTransactionKeepsTotalsAndRoom() {
        repo.addTransaction("Gaji", "Kantor", 5_000_000, false, "BCA", "Pemasukan", TransactionSource.MANUAL, "Manual")
        repo.addTransaction("Kopi", "Kafe", 50_000, true, "BCA", "Makanan & Minuman", TransactionSource.MANUAL, "Manual", note = "pagi")
        // Income 5,000,000 and expense 50,000 give a balance of 4,950,000, checked right after the
        // calls without waiting.
        assertEquals(listOf(5_000_000L, 50_000L, 4_950_000L), listOf(repo.income.value, repo.expense.value, repo.balance.value))
        // The newest transaction is first, so the item added last, Kopi, is at the head.
        val kopi = repo.transactions.value.first()
        assertEquals("Kopi", kopi.title)
        // The stored row, mapped back to a model, must equal the in-memory item field by field,
        // note included.
        assertEquals(kopi, eventually({ dao.getAllTransactions().first() }) { it.size == 2 }.single { it.id == kopi.id }.toModel())

        repo.editTransaction(kopi.id, "Kopi Susu", "Kafe", 80_000, true, "Tunai", "Makanan & Minuman", null)
        // The expense is replaced rather than added to: expense becomes 80,000 and balance
        // 5,000,000 − 80,000 = 4,920,000.
        assertEquals(listOf(80_000L, 4_920_000L), listOf(repo.expense.value, repo.balance.value))
        val stored = eventually({ dao.getAllTransactions().first() }) { rows -> rows.any { it.amount == 80_000L } }
        assertEquals(listOf("Kopi Susu", "Tunai"), stored.single { it.id == kopi.id }.let { listOf(it.title, it.account) })

        repo.deleteTransaction(kopi.id)
        // Deleting the only expense brings expense to 0, and the balance back to the income.
        assertEquals(listOf(0L, 5_000_000L), listOf(repo.expense.value, repo.balance.value))
        assertEquals(listOf("Gaji"), eventually({ dao.getAllTransactions().first() }) { it.size == 1 }.map { it.title })
    }

    @Test
    fun agendaAlarmFollowsAddEditCompleteAndDelete() {
        val besok = hariKe(1)
        repo.addAgendaItem("Rapat", "Kerja", besok, "10:00", "11:00")
        val agenda = repo.agendas.value.single()
        // The alarm rings fifteen minutes before the start: 10:00 gives 09:45.
        assertEquals(listOf(waktu(besok, 9, 45)), alarms().map { it.triggerAtTime })
        assertEquals("Rapat", eventually({ dao.getAllAgendas().first() }) { it.isNotEmpty() }.single().title)

        repo.editAgendaItem(agenda.id, "Rapat Tim", "Kerja", besok, "14:00", "15:00", "Kantor", null)
        // Editing replaces the old alarm rather than adding one: the new 14:00 start gives a
        // single alarm at 13:45.
        assertEquals(listOf(waktu(besok, 13, 45)), alarms().map { it.triggerAtTime })
        val edited = eventually({ dao.getAllAgendas().first() }) { it.single().title == "Rapat Tim" }.single()
        assertEquals(listOf("14:00", "Kantor"), listOf(edited.timeStart, edited.locationOrLink))

        repo.toggleAgendaCompletion(agenda.id)
        // Completing the agenda cancels its alarm; toggling it back below schedules exactly one
        // again.
        assertTrue(alarms().isEmpty())
        assertTrue(eventually({ dao.getAllAgendas().first() }) { it.single().isCompleted }.single().isCompleted)
        repo.toggleAgendaCompletion(agenda.id)
        assertEquals(1, alarms().size)

        repo.deleteAgendaItem(agenda.id)
        assertTrue(alarms().isEmpty())
        assertTrue(repo.agendas.value.isEmpty())
        assertTrue(eventually({ dao.getAllAgendas().first() }) { it.isEmpty() }.isEmpty())

        // An "H-N" reminder rings N days before, at the time it names.
        repo.addAgendaItem("Seminar", "Acara", hariKe(3), "10:00", "12:00", reminder = "H-1 (1 Hari Sebelum \u2022 09:00 WIB)")
        // An H-1 reminder on an agenda three days ahead rings two days from today at the 09:00
        // named in the text, instead of fifteen minutes before the start.
        assertEquals(listOf(waktu(hariKe(2), 9, 0)), alarms().map { it.triggerAtTime })
        repo.deleteAgendaItem(repo.agendas.value.single().id)
    }

    @Test
    fun cekBentrokAgendaFindsOverlapAndSuggestsSlot() {
        repo.addAgendaItem("Rapat", "Kerja", "2030-01-10", "09:00", "10:00")
        // The existing 09:00–10:00 agenda overlaps the request "09.30"–"11:00", and the time with
        // a dot is accepted. The suggested slot starts when the clash ends, at 10:00, and keeps
        // the 90-minute length, so it ends at 11:30.
        assertEquals(KonflikAgenda("Rapat", "10:00", "11:30"), repo.cekBentrokAgenda("2030-01-10", "09.30", "11:00"))
        // A request that starts exactly when the other agenda ends is not a clash.
        assertNull(repo.cekBentrokAgenda("2030-01-10", "10:00", "11:00"))
        assertNull(repo.cekBentrokAgenda("2030-01-11", "09:30", "11:00"))
        repo.toggleAgendaCompletion(repo.agendas.value.single().id)
        // Completed agendas are left out of the clash check.
        assertNull(repo.cekBentrokAgenda("2030-01-10", "09:30", "11:00"))
    }

    @Test
    fun pendingQueueApprovesIntoTransactionAndIgnores() {
        repo.enqueuePending("com.bca", "BCA", "Notif", "Bayar Rp25.000", "PENGELUARAN", 25_000, "Makanan & Minuman", "Kopi Kenangan", "BCA")
        repo.enqueuePending("com.ovo", "OVO", "Notif", "Bayar Rp10.000", "PENGELUARAN", 10_000, "Belanja", "Toko", "OVO")
        // pendingCount updates later than the log list, so it is polled.
        assertEquals(2, eventually({ repo.pendingCount.value }) { it == 2 })
        // The logs are newest first, so the OVO entry queued second comes first.
        val (ovo, bca) = repo.notificationLogs.value

        // The amount given at approval, 30,000, replaces the queued 25,000. The transaction takes
        // its title from the queued merchant.
        repo.approvePending(bca.id, amount = 30_000)
        val tx = repo.transactions.value.single()
        assertEquals(listOf("Kopi Kenangan", "BCA", "Makanan & Minuman"), listOf(tx.title, tx.account, tx.category))
        assertEquals(listOf(30_000L, 30_000L), listOf(tx.amount, repo.expense.value))
        repo.ignorePending(ovo.id)
        // Statuses in log order: the OVO entry was ignored and the BCA entry approved.
        assertEquals(listOf("DIABAIKAN", "DISETUJUI"), repo.notificationLogs.value.map { it.status })
        assertEquals(0, eventually({ repo.pendingCount.value }) { it == 0 })
        assertEquals(1, eventually({ dao.getAllTransactions().first() }) { it.isNotEmpty() }.size)
    }

    @Test
    fun blockAndUnblockAppAndKeyword() {
        repo.addNotificationLog("com.spam", "Spam", "Hai", "Menang undian", false, "Dilewati")
        repo.blockApp(context, "com.spam", "Spam")
        repo.addBlockedKeyword(context, "Promo")
        assertTrue(repo.blockedApps.value.containsKey("com.spam"))
        // Blocking an app also removes the logs it already has.
        assertTrue(repo.notificationLogs.value.isEmpty())
        // A blocked app is blocked whatever the text says.
        assertTrue(repo.isBlocked("com.spam", "Saldo masuk"))
        // Keywords match regardless of case: "Promo" blocks "PROMO hari ini" from any app.
        assertTrue(repo.isBlocked("com.bank", "PROMO hari ini"))
        assertFalse(repo.isBlocked("com.bank", "Saldo masuk"))

        repo.unblockApp(context, "com.spam")
        // Removal is also case-insensitive: "promo" removes the stored "Promo", as the final check
        // shows.
        repo.removeBlockedKeyword(context, "promo")
        assertFalse(repo.isBlocked("com.spam", "PROMO hari ini"))
    }

    @Test
    fun pinSetVerifyAndClear() {
        repo.setAppPin(context, "1234")
        assertTrue(repo.isPinSet)
        assertTrue(repo.verifyPin("1234"))
        assertFalse(repo.verifyPin("4321"))
        repo.clearAppPin(context)
        assertFalse(repo.isPinSet)
        // Once the PIN is cleared, the old PIN no longer verifies.
        assertFalse(repo.verifyPin("1234"))
    }

    @Test
    fun monthlyBudgetAndCategoryLimitWarning() {
        repo.updateMonthlyBudget(context, 2_000_000)
        assertEquals(2_000_000L, repo.monthlyBudgetTarget.value)
        val prefs = context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
        // The target is also stored as a long under monthly_budget_target.
        assertEquals(2_000_000L, prefs.getLong("monthly_budget_target", 0))

        AnggaranKategori.atur(context, "Makanan & Minuman", 100_000)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        fun warnings() = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }
            .filter { it!!.contains("anggaran Makanan & Minuman") }
        // 50,000 of a 100,000 limit leaves 50,000, which raises no warning.
        repo.addTransaction("Makan", "", 50_000, true, "Tunai", "Makanan & Minuman", TransactionSource.MANUAL, "Manual")
        assertTrue(warnings().isEmpty())
        repo.addTransaction("Makan malam", "", 40_000, true, "Tunai", "Kuliner", TransactionSource.MANUAL, "Manual")
        // The "Kuliner" spend counts against the "Makanan & Minuman" limit: 100,000 − 50,000 −
        // 40,000 leaves 10,000, and a warning notification names that remainder.
        assertEquals(listOf("Saldo anggaran Makanan & Minuman tersisa Rp10.000. Perhatikan pengeluaran Anda."), warnings())
    }

    @Test
    fun exportJsonThenImportJsonRestoresData() {
        repo.addTransaction("Gaji", "Kantor", 3_000_000, false, "BCA", "Pemasukan", TransactionSource.MANUAL, "Manual")
        repo.addAgendaItem("Rapat", "Kerja", "2030-01-10", "09:00", "10:00", location = "Kantor")
        val transactions = repo.transactions.value
        val agendas = repo.agendas.value
        // A snapshot of both lists, taken before the reset.
        val json = repo.exportJson()

        repo.resetAllLocalData(true)
        eventually({ dao.getAllTransactions().first() + dao.getAllAgendas().first() }) { it.isEmpty() }
        // The import restores the in-memory lists and totals at once, and the Room rows later.
        assertTrue(repo.importJson(json))
        assertEquals(transactions, repo.transactions.value)
        assertEquals(agendas, repo.agendas.value)
        assertEquals(3_000_000L, repo.balance.value)
        assertEquals(transactions, eventually({ dao.getAllTransactions().first() }) { it.isNotEmpty() }.map { it.toModel() })
        assertEquals(agendas, eventually({ dao.getAllAgendas().first() }) { it.isNotEmpty() }.map { it.toModel() })
        // Text that is not JSON returns false and leaves the current data as it was.
        assertFalse(repo.importJson("bukan json"))
        assertEquals(transactions, repo.transactions.value)
    }

    @Test
    fun payBillMarksAgendaPaidAndRecordsExpense() {
        repo.addAgendaItem("Listrik", "Tagihan", hariKe(1), "09:00", "10:00")
        val bill = repo.agendas.value.single()
        // Pays the bill for an agenda that was added without any amount.
        repo.payBill(bill.id)

        val paid = repo.agendas.value.single()
        assertTrue(paid.isBillPaid && paid.isCompleted)
        // A paid bill is marked completed as well, so its alarm is cancelled.
        assertTrue(alarms().isEmpty())
        val tx = repo.transactions.value.single()
        assertEquals(listOf("Pembayaran Listrik", "Tagihan & Utilitas"), listOf(tx.title, tx.category))
        // The recorded expense is 350,000; with no income, the balance is −350,000.
        assertEquals(listOf(350_000L, -350_000L), listOf(repo.expense.value, repo.balance.value))
        assertTrue(eventually({ dao.getAllAgendas().first() }) { it.single().isBillPaid }.single().isBillPaid)
    }

    @Test
    fun commitMultiIntentCaseRecordsTransactionAndAgendaOnce() {
        // An id the repository does not know returns false and records nothing.
        assertFalse(repo.commitMultiIntentCase("tidak-ada"))
        assertTrue(repo.commitMultiIntentCase("case-2"))
        val tx = repo.transactions.value.single()
        assertEquals(listOf("Makan Siang Bebek Kaleyo", "BCA", "Makanan & Minuman"), listOf(tx.title, tx.account, tx.category))
        assertEquals(125_000L, tx.amount)
        val agenda = repo.agendas.value.single()
        // The date stays in the case's own display form, not yyyy-MM-dd, and timeEnd keeps its
        // zone suffix.
        assertEquals(listOf("Meeting Evaluasi Vendor", "Sabtu, 26 Apr 2025", "14:00", "15:00 WIB", "Zoom Cloud Meetings"),
            listOf(agenda.title, agenda.date, agenda.timeStart, agenda.timeEnd, agenda.locationOrLink))
        assertTrue(repo.multiIntentCases.value.single { it.id == "case-2" }.isApplied)

        // Committing an applied case again still returns true, but the counts below show nothing
        // was added twice.
        assertTrue(repo.commitMultiIntentCase("case-2"))
        assertEquals(1, repo.transactions.value.size)
        assertEquals(1, repo.agendas.value.size)
    }
}
