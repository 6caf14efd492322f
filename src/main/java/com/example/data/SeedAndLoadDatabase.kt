package com.example.data

import android.content.Context
import com.example.data.db.AppDatabase
import com.example.data.ai.GeminiApiService
import com.example.data.db.AgendaEntity
import com.example.data.db.ChatMessageEntity
import com.example.data.db.TransactionEntity
import kotlinx.coroutines.flow.first

/**
     * Inisialisasi Seed & Loading Database Room Asli
     */
    private suspend fun AppDataRepository.seedAndLoadDatabase(db: AppDatabase, hasSeeded: Boolean, isDemo: Boolean, context: Context) {
        val dao = db.appDao()

        // --- Initialize Transactions ---
        val txList = dao.getAllTransactions().first()
        // Release mode counts as already seeded, so demo data is only inserted in demo mode before
        // the prefs flag is set.
        val isSeeded = hasSeeded || !isDemo
        if (txList.isEmpty() && !isSeeded) {
            // Seed initial if fresh install & not yet seeded in prefs (only in Demo Mode)
            dao.insertTransactions(initialTransactions.map { TransactionEntity.fromModel(it) })
            _transactions.value = initialTransactions
            recalculateTotals(initialTransactions)
        } else {
            // Never seed if they intentionally deleted everything in Release Mode
            val fixedList = txList.mapNotNull { entity ->
                if (entity.amount == 0L) {
                    // Zero-amount rows get an amount re-extracted from note, transcript and
                    // subtitle joined with spaces. Rows still at zero load unchanged.
                    val combinedText = listOf(entity.note, entity.voiceTranscript, entity.subtitle).joinToString(" ")
                    val extractedAmt = GeminiApiService.getInstance().extractAmountFromText(combinedText)
                    if (extractedAmt > 0) {
                        // Kategorisasi cerdas
                        var cat = entity.category
                        // Income rows wrongly tagged "Belanja" are moved to "Pemasukan".
                        if (!entity.isExpense && cat == "Belanja") {
                            cat = "Pemasukan"
                        }
                        entity.copy(amount = extractedAmt, category = cat)
                    } else null
                } else null
            }
            if (fixedList.isNotEmpty()) {
                dao.insertTransactions(fixedList)
            }
            // Load actual data list
            val finalDbList = if (fixedList.isNotEmpty()) {
                val fixedMap = fixedList.associateBy { it.id }
                // Repaired rows replace their originals by id, keeping database order.
                txList.map { fixedMap[it.id] ?: it }
            } else {
                txList
            }
            val mapped = finalDbList.map { it.toModel() }
            _transactions.value = mapped
            recalculateTotals(mapped)
        }

        // --- Initialize Agendas ---
        val agendaList = dao.getAllAgendas().first()
        if (agendaList.isEmpty() && !isSeeded) {
            dao.insertAgendas(initialAgendas.map { AgendaEntity.fromModel(it) })
            _agendas.value = initialAgendas
        } else {
            // Load actual data list
            _agendas.value = agendaList.map { it.toModel() }
        }

        // --- Bersihkan agenda lampau yang sudah selesai ---
        cleanupCompletedAgendas()

        // --- Initialize Chat History ---
        val chatList = dao.getAllChatMessages().first()
        if (chatList.isEmpty() && !isSeeded) {
            dao.insertChatMessages(initialChatMessages.map { ChatMessageEntity.fromModel(it) })
            _chatMessages.value = initialChatMessages
        } else {
            // Load actual data list
            _chatMessages.value = chatList.map { it.toModel() }
        }

        // --- Mark Seeded ---
        if (!hasSeeded) {
            // A failed prefs write is ignored, and the flag is only written when it was unset.
            try {
                context.getSharedPreferences("aturai_prefs", android.content.Context.MODE_PRIVATE).edit()
                    .putBoolean("has_seeded_demo_v1", true)
                    .apply()
            } catch (e: Exception) {}
        }
        
        // --- Reschedule agenda reminders upon loading database ---
        com.example.data.AgendaReminderScheduler.rescheduleAll(context)
    }
