/*
 * Tests AgendaScreen and AddAgendaScreen against a repository started once per sandbox.
 * startRepository seeds a marker row, starts the database load and waits for it, so the first
 * context stays the one that owns the alarms. The companion object keeps that context for every
 * later test in the class, and setUp then empties the data through the repository's reset. The
 * tests cover listing agendas, paying a bill brought in by a JSON import, toggling completion,
 * saving a new agenda with its reminder alarm, and the clash warning with its suggested slot.
 */
package com.example.ui.screens

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDataRepository
import com.example.data.db.AppDatabase
import com.example.data.db.TransactionEntity
import com.example.data.eventually
import com.example.data.hariKe
import com.example.data.waktu
import com.example.model.TransactionItem
import com.example.model.TransactionSource
import com.example.ui.composeRules
import com.example.ui.theme.AturAITheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the sandbox's repository once (its first context keeps the alarms), waits for the
 * database load, then empties it through the repository's own reset.
 */
fun startRepository(context: Context): Context {
    // The same singleton every test in this sandbox gets.
    val repository = AppDataRepository.getInstance()
    val dao = AppDatabase.getDatabase(context).appDao()
    runBlocking {
        // Inserts one marker transaction straight into Room before the load starts. A non-empty
        // list then shows that the load has finished.
        dao.insertTransaction(TransactionEntity.fromModel(TransactionItem("t0", "x", "", 1, true, hariKe(0), "", "", "", TransactionSource.MANUAL, "")))
    }
    // Starts loading Room into the repository; the wait below is what shows the load is done.
    repository.initDatabase(context)
    // Blocks until the marker transaction appears. The reset in setUp then removes it again.
    eventually({ repository.transactions.value }) { it.isNotEmpty() }
    return context
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp", instrumentedPackages = ["sandbox.agenda"])
class AgendaScreenTest {
    companion object {
        /**
         * Companion state outlives each test instance, so only the first setUp in this sandbox
         * starts the repository.
         */
        var repoContext: Context? = null
    }

    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    private val repository = AppDataRepository.getInstance()
    private var closed = false

    // Robolectric keeps the first context's alarms across tests, so they are told apart by title.
    private fun alarms(title: String) = shadowOf(repoContext!!.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.getStringExtra("agenda_title") == title }

    @Before
    fun setUp() {
        // The repository is only started once; a second start would tie it to another context.
        if (repoContext == null) repoContext = startRepository(ApplicationProvider.getApplicationContext())
        // Every test still begins with no agendas, transactions or logs.
        repository.resetAllLocalData(true)
    }

    private fun showAgenda() = compose.setContent {
        AturAITheme { AgendaScreen(repository, onOpenAddAgenda = {}, onOpenScanner = {}, onOpenVoice = {}, onOpenHistory = {}) }
    }

    private fun showAddAgenda() = compose.setContent {
        AturAITheme { AddAgendaScreen(repository, onBack = { closed = true }) }
    }

    @Test
    fun listShowsStoredAgendas() {
        repository.addAgendaItem("Rapat Anggaran", "Rapat", hariKe(1), "09:00", "10:00", location = "Ruang 3")
        repository.addAgendaItem("Seminar AI", "Acara", hariKe(2), "13:00", "15:00")
        showAgenda()
        compose.onNodeWithText("Rapat Anggaran").assertIsDisplayed()
        compose.onNodeWithText("Ruang 3").assertIsDisplayed()
        compose.onNodeWithText("Seminar AI").assertIsDisplayed()
    }

    @Test
    fun payingABillMarksItPaidRecordsTheExpenseAndShowsTheMessage() {
        // A backup holding one unpaid bill of 250,000. Importing it is how the test gets an agenda
        // with isBill set.
        val backup = """{"version":1,"exportedAt":0,"transactions":[],"agendas":[{"id":"bill-1","title":"Listrik PLN",
            "category":"Tagihan","date":"${hariKe(3)}","timeStart":"10:00","timeEnd":"11:00","isBill":true,"billAmount":250000}]}"""
        assertTrue(repository.importJson(backup))
        showAgenda()
        compose.onNodeWithText("Belum Dibayar").assertIsDisplayed()
        compose.onNodeWithText("Bayar Tagihan").performClick()

        val agenda = repository.agendas.value.single()
        assertTrue(agenda.isBillPaid && agenda.isCompleted)
        // Paying a bill is expected to record its billAmount as an expense titled after the bill.
        assertEquals(250_000L, repository.expense.value)
        assertEquals("Pembayaran Listrik PLN", repository.transactions.value.single().title)
        compose.onNodeWithText("Tagihan Listrik PLN berhasil dibayar & dicatat di Keuangan!").assertIsDisplayed()
        compose.onNodeWithText("Lunas").assertIsDisplayed()
    }

    @Test
    fun completingTogglesTheAgenda() {
        repository.addAgendaItem("Lari Pagi", "Lainnya", hariKe(1), "06:00", "07:00")
        showAgenda()
        compose.onNodeWithText("Tandai Selesai").performClick()
        assertTrue(repository.agendas.value.single().isCompleted)
        compose.onNodeWithText("Status agenda Lari Pagi diperbarui!").assertIsDisplayed()

        compose.onNodeWithText("Batal Selesai").performClick()
        assertFalse(repository.agendas.value.single().isCompleted)
    }

    @Test
    fun addingStoresTheAgendaWithTheChosenReminderAndSetsItsAlarm() {
        val besok = hariKe(1)
        showAddAgenda()
        // With an empty title, saving must show the error, store nothing and stay on the screen.
        compose.onNodeWithText("Simpan Agenda").performClick()
        compose.onNodeWithText("Judul agenda wajib diisi").assertIsDisplayed()
        assertTrue(repository.agendas.value.isEmpty())
        assertFalse(closed)

        compose.onNodeWithText("Judul Agenda").performTextReplacement("Kunjungan Klien")
        compose.onNodeWithText("Tanggal").performTextReplacement(besok)
        compose.onNodeWithText("Mulai").performTextReplacement("14:00")
        compose.onNodeWithText("Selesai").performTextReplacement("15:00")
        // Picks a reminder of one hour, which is saved in reminderNote as "1 Jam Sebelum".
        compose.onNodeWithText("1 Jam").performClick()
        compose.onNodeWithText("Simpan Agenda").performClick()

        val agenda = repository.agendas.value.single()
        assertEquals(listOf("Kunjungan Klien", besok, "14:00", "15:00", "1 Jam Sebelum"),
            listOf(agenda.title, agenda.date, agenda.timeStart, agenda.timeEnd, agenda.reminderNote))
        // One alarm for this title at besok 13:00, which is the 14:00 start minus the chosen hour.
        assertEquals(listOf(waktu(besok, 13, 0)), alarms("Kunjungan Klien").map { it.triggerAtTime })
        assertTrue(closed)
    }

    @Test
    fun aClashingTimeShowsTheWarningWithTheSuggestedSlot() {
        val besok = hariKe(1)
        // An existing 09:00–10:00 slot that the new 09:30–10:30 entry overlaps.
        repository.addAgendaItem("Rapat Tim", "Rapat", besok, "09:00", "10:00")
        showAddAgenda()
        compose.onNodeWithText("Tanggal").performTextReplacement(besok)
        compose.onNodeWithText("Mulai").performTextReplacement("09:30")
        compose.onNodeWithText("Selesai").performTextReplacement("10:30")
        compose.onNodeWithText("Jadwal bentrok dengan \"Rapat Tim\"").assertIsDisplayed()
        // The suggestion keeps the one-hour length and starts at 10:00, when the clashing agenda
        // ends.
        compose.onNodeWithText("Saran slot kosong: 10:00 - 11:00").assertIsDisplayed()

        compose.onNodeWithText("Pakai Saran").performClick()
        // Taking the suggestion moves the times off the clash, so the warning goes away.
        compose.onNodeWithText("Jadwal bentrok dengan \"Rapat Tim\"").assertDoesNotExist()
    }
}
