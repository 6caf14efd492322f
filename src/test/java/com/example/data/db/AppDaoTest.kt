/*
 * Round-trips transaction, agenda and chat message entities through the Room DAO. Each one is
 * inserted and read back through a flow's first(), then replaced, updated or deleted and read
 * again. single() after a second insert with the same id shows that such an insert replaces the
 * row instead of adding one.
 */
package com.example.data.db

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDaoTest {
    private val dao = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).appDao()

    @Test
    fun transactionsAgendasAndChatRoundTripThroughRoom() = runBlocking {
        val tx = TransactionEntity(
            id = "t1", title = "Kopi", subtitle = "Kafe", amount = 25_000, isExpense = true,
            date = "16 Des 2026", time = "09:30", account = "BCA", category = "Makan",
            inputSource = "MANUAL", sourceBadgeText = "Manual", voiceTranscript = "beli kopi",
            isVerified = false, receiptItemCount = 2, note = "pagi"
        )
        dao.insertTransaction(tx)
        // Every field, including the optional ones, comes back equal.
        assertEquals(listOf(tx), dao.getAllTransactions().first())
        // Same id: the row is replaced, and a null note is accepted.
        dao.insertTransaction(tx.copy(amount = 30_000, note = null))
        assertEquals(30_000L, dao.getAllTransactions().first().single().amount)
        dao.deleteTransactionById("t1")
        assertTrue(dao.getAllTransactions().first().isEmpty())

        val agenda = AgendaEntity(
            id = "a1", title = "Rapat", category = "Rapat", date = "2026-12-16", timeStart = "10:00",
            timeEnd = "11:00", locationOrLink = "Kantor", isOnline = true, sourceBadge = "Manual",
            isBill = true, billAmount = 350_000, billIdCustomer = "123", isUrgent = true,
            reminderNote = "1 Jam", recurrence = "Mingguan", participants = "Budi", completedAt = 5L
        )
        dao.insertAgenda(agenda)
        // The nullable and flag fields survive storage unchanged.
        assertEquals(listOf(agenda), dao.getAllAgendas().first())
        // The update finds the row by its id and writes both flags.
        dao.updateAgenda(agenda.copy(isCompleted = true, isBillPaid = true))
        val updated = dao.getAllAgendas().first().single()
        assertTrue(updated.isCompleted && updated.isBillPaid)
        dao.deleteAgendaById("a1")
        assertTrue(dao.getAllAgendas().first().isEmpty())

        val msg = ChatMessageEntity(
            id = "c1", isUser = true, text = "Halo", timestamp = "09:30",
            quickActionType = "AUDIT", suggestedPrompt = "Tinjau", createdAt = 10L
        )
        dao.insertChatMessage(msg)
        assertEquals(listOf(msg), dao.getAllChatMessages().first())
        // Chat messages with a repeated id also replace the old row.
        dao.insertChatMessage(msg.copy(text = "Halo lagi"))
        assertEquals("Halo lagi", dao.getAllChatMessages().first().single().text)
        dao.deleteAllChatMessages()
        assertTrue(dao.getAllChatMessages().first().isEmpty())
    }
}
