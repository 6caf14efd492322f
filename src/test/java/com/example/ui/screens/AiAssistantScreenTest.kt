/*
 * Tests AiAssistantScreen in its AUDIT and CHAT modes against the sandbox's shared repository,
 * using show to compose it for the mode under test. The AUDIT tests cover three paths: approving a
 * pending expense with an edited amount, approving an agenda that clashes and waits for
 * confirmation, and committing a multi-intent draft. The CHAT tests cover sending a message and
 * getting the local reply, and picking a suggested option from a message stored in Room. The last
 * test runs in a sandbox of its own, because such a message only exists if the repository loads it
 * on its first start.
 */
package com.example.ui.screens

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDataRepository
import com.example.data.db.AppDatabase
import com.example.data.db.ChatMessageEntity
import com.example.ui.composeRules
import com.example.ui.theme.AturAITheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp", instrumentedPackages = ["sandbox.ui"])
class AiAssistantScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val repository = AppDataRepository.getInstance()

    /**
     * Passes onScan first, an empty lambda second, and the mode string last.
     */
    private fun show(mode: String, onScan: () -> Unit = {}) =
        compose.setContent { AturAITheme { AiAssistantScreen(repository, onScan, {}, mode) } }

    @Test
    fun pendingExpenseIsApprovedWithTheEditedAmount() {
        repository.resetAllLocalData(true)
        // One pending expense of 10,000, to be changed before approval.
        repository.enqueuePending("com.bca", "BCA mobile", "Transaksi", "Pembayaran 10000 ke Toko A", "PENGELUARAN", 10_000L, "Belanja", "Toko A", "BCA")
        show("AUDIT")
        // The pending card comes before the multi-intent drafts, which have buttons of their own.
        compose.onAllNodesWithText("Ubah")[0].performClick()
        // Changes the amount to 12,500; OK closes the editor and keeps the edit for "Setujui".
        compose.onNodeWithText("Nominal (Rp)").performTextReplacement("12500")
        compose.onNodeWithText("OK").performClick()
        compose.onAllNodesWithText("Setujui")[0].performClick()
        val tx = repository.transactions.value.single()
        assertEquals(listOf("Toko A", "BCA", "Belanja"), listOf(tx.title, tx.account, tx.category))
        assertEquals(12_500L, tx.amount)
        compose.onNodeWithText("Tidak ada notifikasi yang menunggu.").assertExists()
    }

    @Test
    fun agendaApprovalThatClashesWaitsForTetapSimpan() {
        repository.resetAllLocalData(true)
        repository.addAgendaItem("Rapat Tim", "Kerja", "2030-01-10", "09:00", "10:00")
        // An AGENDA entry with amount 0 and empty money fields. Its 09:30 start on 2030-01-10
        // falls inside the existing 09:00–10:00 slot.
        repository.enqueuePending("com.whatsapp", "WhatsApp", "Rapat vendor", "Rapat vendor jam 09.30", "AGENDA", 0L, "", "", "", "2030-01-10", "09:30")
        show("AUDIT")
        compose.onAllNodesWithText("Setujui")[0].performClick()
        compose.onNodeWithText("Tetap simpan").assertExists()
        // After the first approval only the old agenda exists, because the clash holds the save
        // until it is confirmed.
        assertEquals(listOf("Rapat Tim"), repository.agendas.value.map { it.title })

        compose.onNodeWithText("Tetap simpan").performClick()
        val added = repository.agendas.value.single { it.title == "Rapat vendor" }
        // The pending entry gave only a start time, so the expected end is one hour later, 10:30.
        // The log is then marked approved.
        assertEquals(listOf("2030-01-10", "09:30", "10:30"), listOf(added.date, added.timeStart, added.timeEnd))
        assertEquals("DISETUJUI", repository.notificationLogs.value.single().status)
    }

    @Test
    fun multiIntentCaseIsCommittedIntoTransactionAndAgenda() {
        repository.resetAllLocalData(true)
        // The drafts outlive a reset, so the first case still open is the first card.
        val case = repository.multiIntentCases.value.first { !it.isApplied }
        show("AUDIT")
        compose.onAllNodesWithText("Simpan")[0].performClick()
        // The commit finishes asynchronously, so the test waits for this case to be marked
        // applied.
        compose.waitUntil(5_000) { repository.multiIntentCases.value.single { it.id == case.id }.isApplied }

        val tx = repository.transactions.value.single()
        assertEquals(listOf(case.financialItem.title, case.financialItem.budgetCategory), listOf(tx.title, tx.category))
        assertEquals(case.financialItem.amount, tx.amount)
        val agenda = repository.agendas.value.single()
        assertEquals(listOf(case.agendaItem.title, case.agendaItem.dateText), listOf(agenda.title, agenda.date))
        // Once applied, the case's card no longer shows its financial title.
        compose.onNodeWithText(case.financialItem.title).assertDoesNotExist()
    }

    @Test
    fun chatMessageIsShownWithTheLocalReply() {
        repository.resetAllLocalData(true)
        var scanned = false
        show("CHAT", onScan = { scanned = true })
        compose.onNode(hasSetTextAction()).performTextInput("halo")
        compose.onNodeWithText("Kirim ke AI").performClick()
        // Two messages are expected: the user's "halo" and the local reply.
        compose.waitUntil(5_000) { repository.chatMessages.value.size == 2 }
        compose.onNodeWithText("halo").assertExists()
        // substring because the reply goes on after the quoted text.
        compose.onNodeWithText("Saya mengerti: \"halo\"", substring = true).assertExists()

        compose.onNodeWithContentDescription("Scan").performClick()
        assertTrue(scanned)
    }

    /** A message with options exists only once loaded from Room, so this starts a repository of its own. */
    @Test
    @Config(instrumentedPackages = ["sandbox.aichat"])
    fun tinjauOptionOpensTheAuditAndAnyOtherOptionIsSent() {
        // The row is stored before initDatabase, so the repository's first load brings it in with
        // its two options.
        runBlocking {
            AppDatabase.getDatabase(context).appDao()
                .insertChatMessage(ChatMessageEntity("c1", false, "Ada entri baru dari BCA.", "Baru saja", "Cek tagihan", "Tinjau antrean"))
        }
        repository.initDatabase(context)
        compose.waitUntil(5_000) { repository.chatMessages.value.isNotEmpty() }
        show("CHAT")
        compose.onNodeWithText("Cek tagihan").performClick()
        // Tapping an ordinary option sends it as a user message after the stored assistant
        // message.
        assertEquals(listOf(false, true), repository.chatMessages.value.take(2).map { it.isUser })
        assertEquals("Cek tagihan", repository.chatMessages.value[1].text)

        compose.onNodeWithText("Tinjau antrean").performClick()
        // The "Tinjau antrean" option is expected to switch to the audit view, titled "Audit AI",
        // instead of being sent.
        compose.onNodeWithText("Audit AI").assertExists()
    }
}
