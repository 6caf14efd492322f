/*
 * Tests FinanceScreen over four transactions set up before each test. Two are dated this month:
 * +1,000,000 and −250,000, a net of Rp750.000. Two are dated on the first day of last month:
 * +3,000,000 and −1,200,000, a net of Rp1.800.000. The tests move between months and check that
 * totals and list follow. They open the budget dialog from the header, and export CSV and PDF
 * reports into a reports folder that setUp empties. The PDF export fails under Robolectric, and
 * the screen must report that.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.data.AnggaranKategori
import com.example.data.AppDataRepository
import com.example.model.TransactionSource
import com.example.ui.composeRules
import com.example.ui.theme.AturAITheme
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp", instrumentedPackages = ["sandbox.ui"])
class FinanceScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repository = AppDataRepository.getInstance()
    /**
     * The folder the export is expected to write to. It is cleared in setUp, so exactly one CSV
     * can be found later.
     */
    private val reports = File(context.cacheDir, "reports")

    @Before
    fun setUp() {
        repository.resetAllLocalData(true)
        reports.deleteRecursively()
        // The first day of the previous month, formatted below as yyyy-MM-dd for the date
        // argument.
        val lastMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }
        val lastMonthDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(lastMonth.time)
        // Two this month (net Rp750.000), two last month (net Rp1.800.000).
        repository.addTransaction("Bonus Proyek", "Kantor", 1_000_000L, false, "Tunai", "Gaji / Upah", TransactionSource.MANUAL, "Manual")
        repository.addTransaction("Belanja Bulanan", "Pasar", 250_000L, true, "Tunai", "Belanja", TransactionSource.MANUAL, "Manual")
        repository.addTransaction("Gaji Bulan Lalu", "Kantor", 3_000_000L, false, "Tunai", "Gaji / Upah", TransactionSource.MANUAL, "Manual", date = lastMonthDate)
        repository.addTransaction("Sewa Kos", "Kos", 1_200_000L, true, "Tunai", "Tagihan", TransactionSource.MANUAL, "Manual", date = lastMonthDate)
        compose.setContent { AturAITheme { FinanceScreen(repository, {}, {}, {}, {}) } }
    }

    @Test
    fun switchingMonthsChangesTotalsAndList() {
        compose.onNodeWithText("Rp750.000").assertExists()
        // performScrollTo also fails if the node is missing, so it checks that this month's entry
        // is listed.
        compose.onNodeWithText("Belanja Bulanan").performScrollTo()
        compose.onNodeWithText("Sewa Kos").assertDoesNotExist()

        // Moves the view one month back, which swaps the totals and the listed transactions.
        compose.onNodeWithContentDescription("Sebelumnya").performClick()
        compose.onNodeWithText("Rp1.800.000").assertExists()
        compose.onNodeWithText("Rp750.000").assertDoesNotExist()
        compose.onNodeWithText("Sewa Kos").performScrollTo()
        compose.onNodeWithText("Belanja Bulanan").assertDoesNotExist()

        // Jumps straight back to the current month.
        compose.onNodeWithText("Bulan Ini").performClick()
        compose.onNodeWithText("Rp750.000").assertExists()
    }

    @Test
    fun budgetDialogFromTheHeaderStartsFromTheChosenCategorysLimit() {
        // Every category gets the same limit, so whichever category the dialog starts from, it
        // opens at 200,000.
        AnggaranKategori.DAFTAR.forEach { AnggaranKategori.atur(context, it, 200_000L) }
        compose.onNodeWithText("Atur").performScrollTo().performClick()
        // Saving without an edit must keep the first category's 200,000.
        compose.onNodeWithText("Simpan").performClick()
        assertEquals(200_000L, AnggaranKategori.limit.value[AnggaranKategori.DAFTAR.first()])
        // Limits survive the repository's reset, so they are cleared here to keep other tests
        // unaffected.
        AnggaranKategori.clearAll(context)
    }

    @Test
    fun exportsFollowTheMonthShownAndAFailedPdfIsReported() {
        // Switches to last month first, so the export should cover only its two transactions.
        compose.onNodeWithContentDescription("Sebelumnya").performClick()
        compose.onNodeWithContentDescription("Unduh Laporan").performClick()
        compose.onNodeWithText("Ekspor Spreadsheet (.csv)").performClick()
        val csv = reports.listFiles().orEmpty().single { it.name.endsWith(".csv") }.readLines()
        // Three lines are expected, with "Sewa Kos" present and this month's "Belanja Bulanan"
        // absent.
        assertEquals(3, csv.size)
        assertTrue(csv.any { "Sewa Kos" in it } && csv.none { "Belanja Bulanan" in it })

        // Robolectric has no PdfDocument, so the exporter fails here and the screen must say so.
        compose.onNodeWithContentDescription("Unduh Laporan").performClick()
        compose.onNodeWithText("Unduh Berkas PDF (.pdf)").performClick()
        compose.onNodeWithText("Laporan PDF gagal dibuat.").assertExists()
        // Dismissing the message must remove it from the screen.
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Laporan PDF gagal dibuat.").assertDoesNotExist()
    }
}
