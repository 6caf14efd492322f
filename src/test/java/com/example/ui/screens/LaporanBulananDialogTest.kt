/*
 * Checks that LaporanBulananDialog starts with no reports, and that asking for this month builds
 * one from the database, shows its title and largest-expense line and adds it to the
 * LaporanBulanan list. One transaction is written straight through the DAO before the dialog is
 * composed. Its date is today in the dd MMM yyyy Indonesian format, so it falls in the month being
 * reported.
 */
package com.example.ui.screens

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.AppDatabase
import com.example.data.db.TransactionEntity
import com.example.ui.composeRules
import com.example.ui.shows
import com.example.ui.theme.AturAITheme
import com.example.work.LaporanBulanan
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp", instrumentedPackages = ["sandbox.ui"])
class LaporanBulananDialogTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun thisMonthsReportIsBuiltAndListed() {
        // Dates are stored as text; using today in this pattern places the row in the current
        // month's report.
        val today = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")).format(Date())
        runBlocking {
            AppDatabase.getDatabase(context).appDao().insertTransaction(
                TransactionEntity(
                    id = "t1", title = "Kopi", subtitle = "Kafe", amount = 25_000, isExpense = true,
                    date = today, time = "09:30", account = "BCA", category = "Hiburan",
                    inputSource = "MANUAL", sourceBadgeText = "Manual"
                )
            )
        }
        compose.setContent { AturAITheme { LaporanBulananDialog(onDismiss = {}) } }
        // Before any click the empty-state text shows, matched as a substring.
        compose.onNodeWithText("Belum ada laporan", substring = true).assertExists()

        compose.onNodeWithText("Bulan ini").performClick()
        val c = Calendar.getInstance()
        // Built from the current year and Calendar's zero-based month, so the expected title
        // matches what the dialog builds today.
        val title = "Laporan " + LaporanBulanan.namaBulan(c.get(Calendar.YEAR), c.get(Calendar.MONTH))
        compose.shows(title)
        // The only expense is 25,000 in Hiburan, so Hiburan is the largest category.
        compose.onNodeWithText("• Pengeluaran terbesar: Hiburan Rp25.000.").assertExists()
        // The stored list holds exactly the one report just built.
        assertEquals(listOf(title), LaporanBulanan.daftar(context).map { it.judul })
    }
}
