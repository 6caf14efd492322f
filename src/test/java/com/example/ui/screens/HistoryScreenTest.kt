/*
 * Drives HistoryScreen in Robolectric against the shared AppDataRepository singleton. It checks
 * that the filter tabs list transactions, agendas and notification logs apart, that an edited
 * amount reaches the repository's totals, that deleting an agenda cancels its scheduled alarm, and
 * that blocking an app hides every log from that package. setUp starts the repository once per
 * sandbox and keeps its context in the companion, then wipes local data and sets the content. Each
 * test therefore adds its rows after the screen is composed and relies on the screen observing
 * repository state. The filter state is read inside setContent, so changing it mid-test recomposes
 * the screen with a new initialFilter.
 */
package com.example.ui.screens

import android.app.AlarmManager
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDataRepository
import com.example.data.hariKe
import com.example.model.TransactionSource
import com.example.ui.composeRules
import com.example.ui.theme.AturAITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp", instrumentedPackages = ["sandbox.history"])
class HistoryScreenTest {
    /**
     * Lives in the companion so it outlives each test instance: startRepository runs only for the
     * first test in the sandbox, and later tests reuse this context to read the AlarmManager that
     * holds the alarms.
     */
    companion object {
        var repoContext: Context? = null
    }

    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    private val repository = AppDataRepository.getInstance()
    /**
     * Starts as "TRANSAKSI", so the transaction list shows first; assigning it later recomposes
     * HistoryScreen because the value is read inside setContent.
     */
    private val filter = mutableStateOf("TRANSAKSI")

    // Robolectric keeps the first context's alarms across tests, so they are told apart by title.
    private fun alarms(title: String) = shadowOf(repoContext!!.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.getStringExtra("agenda_title") == title }

    @Before
    fun setUp() {
        // The null check makes the repository start only once; without it each test would start it
        // again on a fresh context.
        if (repoContext == null) repoContext = startRepository(ApplicationProvider.getApplicationContext())
        // Runs after the repository exists and before content is set, wiping whatever the previous
        // test added.
        repository.resetAllLocalData(true)
        compose.setContent {
            AturAITheme {
                HistoryScreen(repository, onOpenAddTransaction = {}, onOpenAddAgenda = {}, onOpenScanner = {}, onOpenVoice = {}, initialFilter = filter.value)
            }
        }
    }

    /**
     * A 50,000 expense; the editing test relies on it being the only transaction, so the expense
     * total equals its amount.
     */
    private fun addKopi() =
        repository.addTransaction("Kopi", "Kafe", 50_000L, true, "Tunai", "Makanan & Minuman", TransactionSource.MANUAL, "Manual")

    @Test
    fun eachFilterListsItsItemsAndFollowsTheCallersFilter() {
        // One item of each kind is added; the default transaction tab must show only Kopi.
        addKopi()
        repository.addAgendaItem("Rapat Vendor", "Rapat", hariKe(1), "09:00", "10:00")
        repository.addNotificationLog("com.bank.app", "Bank App", "Transfer", "Dana masuk Rp100.000", true, "Dicatat")
        compose.onNodeWithText("Kopi").assertIsDisplayed()
        compose.onNodeWithText("Rapat Vendor").assertDoesNotExist()

        compose.onNodeWithText("Agenda").performClick()
        compose.onNodeWithText("Rapat Vendor").assertIsDisplayed()
        compose.onNodeWithText("Kopi").assertDoesNotExist()

        compose.onNodeWithText("Notifikasi").performClick()
        compose.onNodeWithText("Dana masuk Rp100.000").assertIsDisplayed()

        // Transaksi is clicked first, so the notification text showing after the caller sets
        // NOTIFIKASI proves the caller's value overrides the tab the user picked.
        compose.onNodeWithText("Transaksi").performClick()
        filter.value = "NOTIFIKASI"
        compose.onNodeWithText("Dana masuk Rp100.000").assertIsDisplayed()
        compose.onNodeWithText("Kopi").assertDoesNotExist()
    }

    @Test
    fun editingATransactionsAmountChangesItAndTheTotals() {
        addKopi()
        // Tapping the row opens an edit form, and text replacement swaps 50000 for 80000 instead
        // of appending to it.
        compose.onNodeWithText("Kopi").performClick()
        compose.onNodeWithText("Jumlah").performTextReplacement("80000")
        compose.onNodeWithText("Simpan").performClick()

        // single() also proves the edit changed the existing row and did not add a second one.
        assertEquals(80_000L, repository.transactions.value.single().amount)
        assertEquals(80_000L, repository.expense.value)
        // The signed row amount is checked exactly; the plain figure can match more than one node,
        // so only the first match is asserted.
        compose.onNodeWithText("- Rp80.000").assertIsDisplayed()
        compose.onAllNodesWithText("Rp80.000")[0].assertIsDisplayed()
    }

    @Test
    fun deletingAnAgendaRemovesItAndCancelsItsAlarm() {
        repository.addAgendaItem("Servis Motor", "Rapat", hariKe(1), "09:00", "10:00")
        // Adding the agenda must schedule exactly one alarm carrying its title.
        assertEquals(1, alarms("Servis Motor").size)
        // The agenda list is reached through the caller's filter instead of a tab click.
        filter.value = "AGENDA"
        compose.onNodeWithContentDescription("Ubah Agenda").performClick()
        compose.onNodeWithText("Hapus").performClick()

        assertTrue(repository.agendas.value.isEmpty())
        // Deleting must cancel the alarm as well as empty the agenda list.
        assertTrue(alarms("Servis Motor").isEmpty())
        compose.onNodeWithText("Servis Motor").assertDoesNotExist()
    }

    @Test
    fun blockingAnAppFromANotificationCardHidesThatAppsLogs() {
        // Two logs from com.shop.app surround one from another package, so blocking through a
        // single card must hide both shop entries, not only the one clicked.
        repository.addNotificationLog("com.shop.app", "Toko Online", "Promo", "Diskon 50% hari ini", false, "Promosi")
        repository.addNotificationLog("com.bank.app", "Bank App", "Transfer", "Dana masuk Rp100.000", true, "Dicatat")
        repository.addNotificationLog("com.shop.app", "Toko Online", "Promo", "Gratis ongkir", false, "Promosi")
        filter.value = "NOTIFIKASI"
        compose.onAllNodesWithText("Blokir Aplikasi Ini")[0].performClick()

        assertTrue(repository.blockedApps.value.containsKey("com.shop.app"))
        compose.onNodeWithText("Gratis ongkir").assertDoesNotExist()
        compose.onNodeWithText("Diskon 50% hari ini").assertDoesNotExist()
        // The bank log stays, so blocking is by package name.
        compose.onNodeWithText("Dana masuk Rp100.000").assertIsDisplayed()
        // The confirmation names the app by its label, not by its package.
        compose.onNodeWithText("Aplikasi Toko Online berhasil diblokir dari pembacaan AI!").assertIsDisplayed()
    }
}
