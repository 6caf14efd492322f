/*
 * Tests AddTransactionScreen: saving a manual entry, picking a date in the platform dialog, and
 * the category budget hint. Before each test, setUp clears the repository and the category limits,
 * adds one bank account and composes the screen. The screen's onBack sets closed, so a test can
 * tell whether a save left the screen. Amounts come from typing and the quick-add chips, and
 * results are read back from the repository's flows.
 */
package com.example.ui.screens

import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.AnggaranKategori
import com.example.data.AppDataRepository
import com.example.model.TransactionSource
import com.example.ui.composeRules
import com.example.ui.theme.AturAITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp", instrumentedPackages = ["sandbox.ui"])
class AddTransactionScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val repository = AppDataRepository.getInstance()
    /**
     * Set only by onBack; it stays false when a save is refused.
     */
    private var closed = false

    @Before
    fun setUp() {
        repository.resetAllLocalData(true)
        // Category limits are kept apart from the repository's data and survive its reset, so they
        // are cleared on their own.
        AnggaranKategori.clearAll(context)
        repository.addCustomAccount(context, "Rekening Gaji", "BANK", 0L, "1234567")
        compose.setContent {
            AturAITheme { AddTransactionScreen(repository, onBack = { closed = true }, onOpenScanner = {}) }
        }
    }

    @Test
    fun savingAddsTheEnteredTransactionAndAnEmptyAmountSavesNothing() {
        // With no amount entered, saving must add nothing and must not leave the screen.
        compose.onNodeWithText("Simpan Entri").performClick()
        assertTrue(repository.transactions.value.isEmpty())
        assertFalse(closed)

        compose.onNodeWithText("Ketik Nominal Transaksi").performTextInput("45000")
        // The chip adds 5,000 to the typed 45,000, which gives the 50,000 expected below.
        compose.onNodeWithText("+5rb").performClick()
        compose.onNodeWithText("Transportasi").performClick()
        compose.onNodeWithText("Rekening Gaji").performClick()
        compose.onNodeWithText("Simpan Entri").performClick()

        val tx = repository.transactions.value.single()
        assertEquals(50_000L, tx.amount)
        assertEquals("Transportasi", tx.category)
        // No title is typed, so the chosen category is expected as the title and the chosen
        // account as the subtitle.
        assertEquals("Transportasi", tx.title)
        assertEquals("Rekening Gaji", tx.subtitle)
        assertEquals("Rekening Gaji", tx.account)
        assertTrue(tx.isExpense)
        assertEquals(TransactionSource.MANUAL, tx.inputSource)
        // The expense total is expected to include the new entry as soon as it is saved.
        assertEquals(50_000L, repository.expense.value)
        assertTrue(closed)
    }

    @Test
    fun aDatePickedInTheDialogIsTheSavedDate() {
        compose.onNodeWithText("Pilih").performClick()
        // Lets the click open the DatePickerDialog, so the dialog shadow can return it as the
        // latest dialog.
        compose.waitForIdle()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(2026, Calendar.JANUARY, 5)
        // Pressing the positive button sends the date set above to the screen's listener, just as
        // a user's confirm would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.onNodeWithText("Ketik Nominal Transaksi").performTextInput("12000")
        compose.onNodeWithText("Simpan Entri").performClick()

        // Builds the expected text with the default Calendar and the Indonesian "dd MMM yyyy"
        // format, the form the saved date must match.
        val picked = Calendar.getInstance().apply { set(2026, Calendar.JANUARY, 5) }
        assertEquals(SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")).format(picked.time), repository.transactions.value.single().date)
    }

    @Test
    fun categoryBudgetStatusShowsWhatIsLeftAndWhenTheLimitIsExceeded() {
        // A 50,000 limit with 20,000 already spent leaves 30,000, the figure in the first hint.
        AnggaranKategori.atur(context, "Transportasi", 50_000L)
        repository.addTransaction("Ojek", "Tunai", 20_000L, true, "Tunai", "Transportasi", TransactionSource.MANUAL, "Manual")
        compose.onNodeWithText("Transportasi").performClick()
        compose.onNodeWithText("Tersisa Rp30.000 dari Rp50.000").assertIsDisplayed()

        compose.onNodeWithText("Ketik Nominal Transaksi").performTextInput("10000")
        // Typing 10,000 drops the amount left after this entry to 30,000 − 10,000 = 20,000.
        compose.onNodeWithText("Sisa setelah transaksi: Rp20.000 (dari Rp50.000)").assertIsDisplayed()
        compose.onNodeWithText("+50rb").performClick()
        // The chip raises the entry to 60,000, which is more than the 30,000 left, so the
        // over-limit warning replaces the remainder.
        compose.onNodeWithText("Melebihi Anggaran Rp30.000!").assertIsDisplayed()
        // Income does not count against the limit.
        compose.onNodeWithText("Pemasukan").performClick()
        // Switching the same entry to income is expected to show "Belum Ada" in place of the
        // budget figures.
        compose.onNodeWithText("Belum Ada").assertIsDisplayed()
    }
}
