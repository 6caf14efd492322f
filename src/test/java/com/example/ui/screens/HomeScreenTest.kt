/*
 * Renders HomeScreen over two stored transactions, with each entry callback appending its tag to
 * called. The tests check the shown balance and the hide toggle, that each entry fires exactly its
 * own callback in click order, that the AI report opens and clears the unread count, and that
 * paying the upcoming bill is counted once. setUp resets data, makes sure the balance is visible,
 * adds a 5,000,000 income and a 45,000 expense, and only then sets content. The tall h2400dp
 * qualifier together with performScrollTo lets entries lower down be reached and clicked.
 */
package com.example.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDataRepository
import com.example.model.TransactionSource
import com.example.ui.composeRules
import com.example.ui.shows
import com.example.ui.theme.AturAITheme
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp", instrumentedPackages = ["sandbox.ui"])
class HomeScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    private val repository = AppDataRepository.getInstance()
    /**
     * Records the tag of every callback invoked, in call order, so a test can compare it with the
     * expected order.
     */
    private val called = mutableListOf<String>()

    @Before
    fun setUp() {
        repository.resetAllLocalData(true)
        // Toggled only when hidden, so each test starts with the figure shown whatever an earlier
        // test left behind.
        if (repository.isBalanceHidden.value) repository.toggleBalanceVisibility()
        // The false flag marks income: 5,000,000 − 45,000 gives the 4,955,000 balance the first
        // test looks for.
        repository.addTransaction("Gaji Bulanan", "Kantor", 5_000_000L, false, "Tunai", "Gaji / Upah", TransactionSource.MANUAL, "Manual")
        repository.addTransaction("Makan Siang", "Warung", 45_000L, true, "Tunai", "Makanan & Minuman", TransactionSource.MANUAL, "Manual")
        compose.setContent {
            AturAITheme { HomeScreen(
                repository = repository,
                onOpenNotificationAudit = { called += "audit" },
                onOpenFinance = { called += "finance" },
                onOpenAgenda = { called += "agenda" },
                onOpenAddTransaction = { called += "addTransaction" },
                onOpenAddAgenda = { called += "addAgenda" },
                onOpenScanner = { called += "scanner" },
                onOpenVoice = { called += "voice" },
                onOpenAlerts = { called += "alerts" },
                onOpenTransactionHistory = { called += "history" },
                onOpenChat = { called += "chat" },
            ) }
        }
    }

    @Test
    fun showsStoredTransactionsAndBalanceAndHidesTheFigure() {
        // Built with the repository's own formatter, so the test follows the displayed Rupiah
        // format instead of hard-coding it.
        val figure = AppDataRepository.formatRupiah(4_955_000L)
        compose.onNodeWithText("Gaji Bulanan").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Makan Siang").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText(figure).performScrollTo().assertIsDisplayed()

        compose.onNodeWithContentDescription("Sembunyikan saldo").performScrollTo().performClick()
        // After the toggle the figure leaves the semantics tree entirely, and the repository flag
        // flips to true.
        compose.onNodeWithText(figure).assertDoesNotExist()
        assertEquals(true, repository.isBalanceHidden.value)
    }

    @Test
    fun eachEntryCallsItsCallbackAndTheReportOpens() {
        // Each label is paired with the tag its callback appends; list order is click order.
        val entries = listOf(
            "Audit Notifikasi" to "audit",
            "Lihat Keuangan" to "finance",
            "Lihat Agenda" to "agenda",
            "Catat Transaksi" to "addTransaction",
            "Tambah Agenda" to "addAgenda",
            "Pindai Struk" to "scanner",
            "Input Suara" to "voice",
            "Perlu Ditinjau" to "alerts",
            "Lihat Semua" to "history",
            "Tanya AI" to "chat",
        )
        entries.forEach { (text, _) ->
            compose.onNodeWithText(text).performScrollTo().performClick()
        }
        // Comparing whole lists catches a missing, extra, duplicated or swapped callback.
        assertEquals(entries.map { it.second }, called)

        // Stores a digest so the report entry has something to open; opening it must bring the
        // unread count to 0.
        repository.saveDigest(ApplicationProvider.getApplicationContext(), "Ringkasan", listOf("Kopi" to "(SMS)"))
        compose.onNodeWithText("Laporan AI").performScrollTo().performClick()
        compose.onNodeWithText("Laporan Bulanan AI").assertIsDisplayed()
        assertEquals(0, repository.aiReportUnread.value)
    }

    @Test
    fun payingTheUpcomingBillCountsItOnce() {
        // With false, the reset leaves a Bayar button on screen and, as the balance below shows,
        // no transactions.
        repository.resetAllLocalData(false)
        compose.shows("Bayar")
        compose.onNodeWithText("Bayar").performScrollTo().performClick()
        compose.shows(AppDataRepository.formatRupiah(-350_000L))
        compose.onNodeWithText(AppDataRepository.formatRupiah(-350_000L)).performScrollTo().assertIsDisplayed()
        // Paying adds one 350,000 expense, so expense is 350,000 and the balance goes to −350,000.
        assertEquals(listOf(350_000L), repository.transactions.value.filter { it.isExpense }.map { it.amount })
        assertEquals(350_000L, repository.expense.value)
        assertEquals(-350_000L, repository.balance.value)

        // Paying again through the repository must not add a second transaction: the count stays 1
        // and the balance is unchanged.
        repository.payUpcomingIndiHome()
        assertEquals(1, repository.transactions.value.size)
        assertEquals(-350_000L, repository.balance.value)
    }
}
