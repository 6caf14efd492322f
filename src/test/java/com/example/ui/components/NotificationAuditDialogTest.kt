/*
 * Drives NotificationAuditDialog over three pending entries queued straight into the repository,
 * and checks each button against the repository's state. Each action removes a card, so index [0]
 * always hits the first card still shown. Approving takes the newest card (Toko A), the next
 * "Abaikan" hits GoPay, and the first block button then hits OVO. The final count of one
 * transaction shows that ignoring and blocking record none.
 */
package com.example.ui.components

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDataRepository
import com.example.ui.composeRules
import com.example.ui.theme.AturAITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp", instrumentedPackages = ["sandbox.ui"])
class NotificationAuditDialogTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val repository = AppDataRepository.getInstance()

    /**
     * Queues one pending expense in category "Belanja" on account "BCA". The amount and merchant
     * also go into the notification text.
     */
    private fun pending(pkg: String, app: String, merchant: String, amount: Long) = repository.enqueuePending(
        pkg, app, "Transaksi", "Pembayaran $amount ke $merchant", "PENGELUARAN", amount, "Belanja", merchant, "BCA"
    )

    @Test
    fun pendingLogsAreApprovedWithAnEditedAmountIgnoredAndTheirAppBlocked() {
        // The repository is shared by every test in this sandbox, so earlier data is cleared
        // first.
        repository.resetAllLocalData(true)
        // Newest first: the card of the last one enqueued comes first.
        pending("com.ovo", "OVO", "Toko C", 30_000L)
        pending("com.gojek", "GoPay", "Toko B", 20_000L)
        pending("com.bca", "BCA mobile", "Toko A", 10_000L)
        compose.setContent { AturAITheme { NotificationAuditDialog(repository, onDismiss = {}) } }
        compose.onNodeWithText("Menunggu (3)").assertExists()

        // The first "Ubah" opens the editor of Toko A, the card enqueued last.
        compose.onAllNodesWithText("Ubah")[0].performClick()
        compose.onNodeWithText("Jumlah").performTextReplacement("12500")
        // Closing the editor keeps the draft that "Setujui" sends.
        compose.onNodeWithText("Selesai").performClick()
        compose.onAllNodesWithText("Setujui")[0].performClick()
        // single() shows that only the approved card produced a transaction. It also carries the
        // edited 12,500 rather than the queued 10,000.
        val tx = repository.transactions.value.single()
        assertEquals("Toko A", tx.title)
        assertEquals(12_500L, tx.amount)
        assertEquals("BCA", tx.account)
        compose.onNodeWithText("Menunggu (2)").assertExists()

        compose.onAllNodesWithText("Abaikan")[0].performClick()
        // Ignoring keeps the GoPay log and only changes its status.
        assertEquals("DIABAIKAN", repository.notificationLogs.value.single { it.packageName == "com.gojek" }.status)

        compose.onAllNodesWithContentDescription("Blokir Aplikasi")[0].performClick()
        assertEquals("OVO", repository.blockedApps.value["com.ovo"])
        // Blocking stores the app label under the package name and removes that app's logs
        // entirely, which leaves the queue empty.
        assertTrue(repository.notificationLogs.value.none { it.packageName == "com.ovo" })
        compose.onNodeWithText("Tidak ada notifikasi yang menunggu.").assertExists()
        assertEquals(1, repository.transactions.value.size)
    }
}
