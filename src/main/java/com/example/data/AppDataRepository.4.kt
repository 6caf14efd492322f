package com.example.data

import android.content.Context
import com.example.data.db.AgendaEntity
import com.example.data.db.AppDatabase
import com.example.model.AgendaItem
import com.example.model.KonflikAgenda
import com.example.model.MultiIntentCase
import com.example.model.NotificationLogItem
import com.example.model.TransactionItem
import com.example.model.TransactionSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppDataRepository {

    private var appContext: Context? = null
    private var database: AppDatabase? = null

    /**
     * SupervisorJob keeps one failed database write from cancelling the other queued writes, and
     * Dispatchers.IO keeps Room calls off the caller's thread.
     */
    private val repositoryScope: kotlinx.coroutines.CoroutineScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)

    private val _autoDeleteCompletedAgenda = MutableStateFlow(false)

    private val _transactions = MutableStateFlow<List<TransactionItem>>(emptyList())

    private val _agendas = MutableStateFlow<List<AgendaItem>>(emptyList())

    private val _notificationLogs = MutableStateFlow<List<NotificationLogItem>>(emptyList())

    private val _appPinHash = MutableStateFlow("")

    private val _multiIntentCases = MutableStateFlow<List<MultiIntentCase>>(emptyList())

    fun cekBentrokAgenda(
        date: String,
        timeStart: String,
        timeEnd: String
    ): KonflikAgenda? {
        val startMenit = menitDari(timeStart)
        // An unparseable start means no check is made, so null is also returned for bad input, not
        // just when there is no clash.
        if (startMenit < 0) return null
        var endMenit = menitDari(timeEnd)
        // An end at or before the start, including an unparseable end, becomes a one-hour slot.
        if (endMenit <= startMenit) {
            endMenit = startMenit + 60 // default 1 jam fallback
        }

        // Hanya cek agenda aktif (belum selesai) di tanggal yang sama
        val agendaSehari = _agendas.value.filter {
            it.date.trim() == date.trim() && !it.isCompleted
        }

        for (ag in agendaSehari) {
            val agStart = menitDari(ag.timeStart)
            if (agStart < 0) continue
            var agEnd = menitDari(ag.timeEnd)
            if (agEnd <= agStart) agEnd = agStart + 60

            // Rumus overlap: s1 < e2 && s2 < e1
            val overlap = startMenit < agEnd && agStart < endMenit
            // Ranges are half-open, so an agenda ending at 10:00 does not clash with one starting
            // at 10:00. Only the first clash in list order is reported, and the suggested slot
            // keeps the requested length and starts when that agenda ends. For example,
            // 09:00–10:00 against 09:30–11:00 suggests 11:00–12:00.
            if (overlap) {
                // Hitung durasi slot sendiri (kalau endMenit <= startMenit sudah di-fallback +60 di atas,
                // jadi di sini selalu > 0; tapi kita jaga-jaga durasi minimum 1 jam)
                val durasi = (endMenit - startMenit).let { if (it < 60) 60 else it }
                // Sarankan slot pengganti mulai saat agenda yang bentrok selesai
                return KonflikAgenda(
                    ag.title,
                    String.format("%02d:%02d", agEnd / 60, agEnd % 60),
                    String.format("%02d:%02d", (agEnd + durasi) / 60, (agEnd + durasi) % 60)
                )
            }
        }
        return null
    }

    /**
     * Purge agenda yang sudah selesai lebih dari 24 jam.
     *
     * @return jumlah agenda yang dibersihkan.
     */
    fun cleanupCompletedAgendas(forcePurgeCompleted: Boolean = false): Int {
        // Guard: kalau toggle mati dan bukan pemanggilan manual, no-op
        if (!_autoDeleteCompletedAgenda.value && !forcePurgeCompleted) return 0
        // The cutoff is 24 * 60 * 60 * 1000 = 86,400,000 ms. The age source is tried in order:
        // completedAt, then the date with its end time (or start time if the end is blank), then
        // the end of that date.
        val now = System.currentTimeMillis()
        val toDelete = _agendas.value.filter {
            if (!it.isCompleted) return@filter false
            // 1) Pakai completedAt kalau ada
            val completedAt = it.completedAt
            if (completedAt != null && completedAt > 0) {
                // Hapus kalau waktu selesai setua > 24 jam
                now - completedAt >= (24 * 60 * 60 * 1000L)
            } else {
                // 2) Pakai time_end (atau time_start) dan date
                val endMillis = parseAgendaEndTimeMillis(it.date, it.timeEnd.ifBlank { it.timeStart })
                if (endMillis != null) {
                    now - endMillis >= (24 * 60 * 60 * 1000L)
                } else {
                    // 3) Fallback terakhir: pakai date dan end-of-day (23:59:59)
                    val dt = AgendaReminderScheduler.parseDate(it.date) ?: return@filter false
                    dt.set(java.util.Calendar.HOUR_OF_DAY, 23)
                    dt.set(java.util.Calendar.MINUTE, 59)
                    dt.set(java.util.Calendar.SECOND, 59)
                    now - dt.timeInMillis >= (24 * 60 * 60 * 1000L)
                }
            }
        }
        if (toDelete.isEmpty()) return 0
        val deletedIds = (toDelete.map { it.id }).toSet()
        // Cancel alarm untuk tiap agenda yang dihapus (kalau agenda punya reminder sisa)
        appContext?.let { ctx ->
            toDelete.forEach {
                // Alarms are cancelled before the items leave state, while their ids are still in
                // hand.
                AgendaReminderScheduler.cancel(ctx, it.id)
            }
        }
        // State is updated at once while the database delete runs later on IO. The returned count
        // reflects state, not confirmed deletes.
        _agendas.value = _agendas.value.filter { it.id !in deletedIds }
        database?.let { db ->
            repositoryScope.launch {
                deletedIds.forEach { dao(db).deleteAgendaById(it) }
            }
        }
        return toDelete.size
    }

    fun clearAppPin(context: Context) {
        _appPinHash.value = ""
        try {
            // Any preference error is swallowed, and the in-memory PIN is already cleared either
            // way.
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit().remove("app_pin").apply()
        } catch (e: Exception) {
        }
    }

    fun clearLocalCache() {
        resetAllLocalData(emptyState = true)
    }

    fun clearNotificationLogs(option: String) {
        val today = java.util.Calendar.getInstance()
        // The day/month text uses the same "dd/MM" pattern that is matched against log timestamps
        // below.
        val todaySdf = java.text.SimpleDateFormat("dd/MM", java.util.Locale("id", "ID")).format(today.time)
        
        // The option is case-insensitive, and any value other than TODAY or WEEK clears every log.
        when (option.uppercase()) {
            "TODAY" -> {
                // Trasah log hasil pemberitahuan hari ini (yang berisi waktu "Baru saja", "Hari ini", atau tanggal hari ini)
                val remaining = _notificationLogs.value.filterNot {
                    // Matching is on the display text of the timestamp, not on a real time value.
                    it.timestamp.contains("Baru saja", ignoreCase = true) ||
                    it.timestamp.contains("Hari ini", ignoreCase = true) ||
                    it.timestamp.contains(todaySdf, ignoreCase = true)
                }
                updateNotificationLogs(remaining)
            }
            "WEEK" -> {
                // Simpan hanya log yang waktunya berisi "Lalu" atau "Bulan"
                val remaining = _notificationLogs.value.filter {
                    it.timestamp.contains("Lalu", ignoreCase = true) ||
                    it.timestamp.contains("Bulan", ignoreCase = true)
                }
                updateNotificationLogs(remaining)
            }
            else -> {
                // Trasah penuh log pemberitahuan
                updateNotificationLogs(emptyList())
            }
        }
    }

    /**
     * Pindahkan draft multi-intent ke data nyata dan tandai sudah disimpan.
     */
    fun commitMultiIntentCase(caseId: String): Boolean {
        val target = _multiIntentCases.value.find { it.id == caseId } ?: return false
        
        // Simpan Keuangan jika belum di-ignore
        if (!target.financialItem.isIgnored) {
            // An account that is not detected from the tag falls back to the default account.
            val formattedAccount = DeteksiAkun.dariTeks(target.financialItem.tagOrAccount) ?: akunDefault()
            addTransaction(
                target.financialItem.title,
                target.financialItem.tagOrAccount,
                target.financialItem.amount,
                true,
                formattedAccount,
                target.financialItem.budgetCategory ?: "Tagihan",
                TransactionSource.AI_NOTIF,
                "AI Sync • Ekstraksi WhatsApp"
            )
        }
        
        // Simpan Agenda jika belum di-ignore
        if (!target.agendaItem.isIgnored) {
            // The match is case-sensitive.
            val calCategory = if (target.agendaItem.typeName.contains("RAPAT")) "Pekerjaan" else "Personal"
            addAgendaItem(
                title = target.agendaItem.title,
                category = calCategory,
                date = target.agendaItem.dateText,
                timeStart = target.agendaItem.timeText.split("-").first().trim(),
                timeEnd = target.agendaItem.timeText.split("-").getOrNull(1)?.trim() ?: "10:00 WIB",
                location = target.agendaItem.locationOrPlatform,
                reminder = target.agendaItem.reminderText ?: "15 Menit Sebelum",
                recurrence = null,
                notes = "Ekstraksi dari WhatsApp: ${target.agendaItem.sourceSnippet}"
            )
        }
        
        // Update status draf di state
        _multiIntentCases.value = _multiIntentCases.value.map { item ->
            if (item.id == caseId) {
                // Both parts are marked ignored, so committing the same case again returns true
                // but adds nothing.
                item.copy(
                    financialItem = item.financialItem.copy(isIgnored = true),
                    agendaItem = item.agendaItem.copy(isIgnored = true),
                    isCommitted = true
                )
            } else item
        }
        return true
    }

    fun deleteAgendaItem(id: String) {
        appContext?.let { AgendaReminderScheduler.cancel(it, id) }
        _agendas.value = _agendas.value.filter { it.id != id }
        database?.let {
            repositoryScope.launch {
                dao(it).deleteAgendaById(id)
            }
        }
    }

    fun deleteTransaction(id: String) {
        // With no match, the balance is left alone, but the filter and database delete still run.
        val removed = _transactions.value.find { it.id == id }
        if (removed != null) {
            // Reverse pengaruh ke saldo rekening
            syncAccountBalanceForTransaction(removed.account, removed.amount, !removed.isExpense)
        }
        _transactions.value = _transactions.value.filter { it.id != id }
        database?.let {
            repositoryScope.launch {
                dao(it).deleteTransactionById(id)
            }
        }
    }
    /**
     * Update agenda yang sudah ada.
     */
    fun editAgendaItem(
        id: String,
        title: String,
        category: String,
        date: String,
        timeStart: String,
        timeEnd: String,
        location: String,
        notes: String?
    ) {
        val updated = _agendas.value.map { item ->
            if (item.id == id) {
                val updatedItem = item.copy(
                    title = title,
                    category = category,
                    date = date,
                    timeStart = timeStart,
                    timeEnd = timeEnd,
                    location = location,
                    reminderNote = notes ?: item.reminderNote
                )
                // The reminder is rescheduled from the updated item, so new date or time values
                // take effect.
                appContext?.let { AgendaReminderScheduler.schedule(it, updatedItem) }
                database?.let { db -> repositoryScope.launch { dao(db).updateAgenda(AgendaEntity.fromModel(updatedItem)) } }
                updatedItem
            } else item
        }
        _agendas.value = updated
}
}
