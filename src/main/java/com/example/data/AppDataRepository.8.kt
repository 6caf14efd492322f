package com.example.data

import android.content.Context
import com.example.data.db.AgendaEntity
import com.example.data.db.AppDatabase
import com.example.data.db.ChatMessageEntity
import com.example.data.db.TransactionEntity
import com.example.model.AgendaItem
import com.example.model.AiInsightItem
import com.example.model.ChatMessage
import com.example.model.MultiIntentCase
import com.example.model.NotificationLogItem
import com.example.model.TransactionItem
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AppDataRepository {

    companion object

    private var appContext: Context? = null
    private var database: AppDatabase? = null
    private lateinit var repositoryScope: CoroutineScope

    private lateinit var _balance: MutableStateFlow<Long>
    private lateinit var _income: MutableStateFlow<Long>
    private lateinit var _expense: MutableStateFlow<Long>
    private lateinit var _accounts: MutableStateFlow<List<AccountItem>>

    private lateinit var _userName: MutableStateFlow<String>
    private lateinit var _userEmail: MutableStateFlow<String>
    private lateinit var _userPhone: MutableStateFlow<String>
    private lateinit var _monthlyBudgetTarget: MutableStateFlow<Long>
    private lateinit var _accentColor: MutableStateFlow<String>
    private lateinit var _userAvatarUri: MutableStateFlow<String?>
    private lateinit var _blockedApps: MutableStateFlow<Set<String>>
    private lateinit var _blockedKeywords: MutableStateFlow<List<String>>
    private lateinit var _aiReportUnread: MutableStateFlow<Int>

    private lateinit var initialTransactions: List<TransactionItem>
    private lateinit var initialAgendas: List<AgendaItem>
    private lateinit var initialChatMessages: List<ChatMessage>

    private lateinit var _transactions: MutableStateFlow<List<TransactionItem>>
    private lateinit var _agendas: MutableStateFlow<List<AgendaItem>>
    private lateinit var _upcomingBillPaid: MutableStateFlow<Boolean>

    private lateinit var _insights: MutableStateFlow<AiInsightItem>

    private lateinit var initialNotificationLogs: List<NotificationLogItem>
    private lateinit var _notificationLogs: MutableStateFlow<List<NotificationLogItem>>
    private lateinit var _autoHapusLogHari: MutableStateFlow<Int>

    private lateinit var _chatMessages: MutableStateFlow<List<ChatMessage>>
    private lateinit var _appPinHash: MutableStateFlow<String>

    private lateinit var _multiIntentCases: MutableStateFlow<List<MultiIntentCase>>

    // ==========================================
    // 10. RESET DATA LOKAL (DEMO / KOSONGKAN)
    // ==========================================
    fun resetAllLocalData(emptyState: Boolean) {
        // Both branches update the in-memory flows at once but leave database work to
        // repositoryScope, so observers see the reset before the stored rows are actually gone.
        if (emptyState) {
            _transactions.value = emptyList()
            _income.value = 0L
            _expense.value = 0L
            _balance.value = 0L
            _agendas.value = emptyList()
            _chatMessages.value = emptyList()
            _upcomingBillPaid.value = true
            updateNotificationLogs(emptyList())
            _accounts.value = emptyList()

            // Reset custom budget-specific items when clearing local
            _monthlyBudgetTarget.value = 0L
            _blockedApps.value = emptySet()
            _blockedKeywords.value = emptyList()

            // Reset Profil ke default kosong
            _userName.value = ""
            _userEmail.value = ""
            _userPhone.value = ""
            _userAvatarUri.value = null

            // With a null appContext only in-memory state is cleared; the avatar file and the
            // stored prefs are left as they are.
            appContext?.let { ctx ->
                // Hapus juga anggaran per-kategori (di tempat terpisah)
                AnggaranKategori.clearAll(ctx)
                // Hapus file foto profil di internal storage
                try { File(ctx.filesDir, "user_profile_avatar.jpg").delete() } catch (_: Exception) {}
                // Hapus data profil & pengaturan yang tersimpan di prefs
                try {
                    // A prefs failure is swallowed, and the in-memory reset above has already
                    // happened either way.
                    ctx.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit()
                        .remove("user_avatar_uri")
                        .remove("user_name")
                        .remove("user_email")
                        .remove("user_phone")
                        .remove("custom_accounts")
                        .remove("monthly_budget_target")
                        .remove("budget_kategori")
                        .remove("blokir_app")
                        .remove("blokir_kata")
                        .apply()
                } catch (_: Exception) {}
            }

            _insights.value = AiInsightItem(
                "ins-empty",
                "Data lokal telah dikosongkan",
                listOf(
                    Pair("Database transaksi kosong", "(Lokal)"),
                    Pair("Database agenda kosong", "(Lokal)"),
                    Pair("Data rekening, anggaran & penyaringan dikosongkan", "(Lokal)")
                ),
                "Baru saja",
                true
            )

            // Hapus data di DB secara asinkron
            database?.let { db ->
                repositoryScope.launch {
                    // These run in order in one coroutine, so if one delete throws, the ones after
                    // it do not run.
                    val dao = this@AppDataRepository.dao(db)
                    dao.deleteAllTransactions()
                    dao.deleteAllAgendas()
                    dao.deleteAllChatMessages()
                }
            }
        } else {
            // Reset ke Demo Initial / Data Global
            _transactions.value = initialTransactions
            // Totals are rebuilt from the demo list rather than zeroed, so balance, income and
            // expense match the restored transactions.
            recalculateTotals(initialTransactions)
            _agendas.value = initialAgendas
            _chatMessages.value = initialChatMessages
            _upcomingBillPaid.value = false
            updateNotificationLogs(initialNotificationLogs)
            
            // Reset custom budget-specific items to original demo (empty/0 default)
            _monthlyBudgetTarget.value = 0L
            _blockedApps.value = emptySet()
            _blockedKeywords.value = emptyList()
            // Unlike the empty branch, the profile fields and avatar are not touched here.
            _accounts.value = emptyList()

            appContext?.let { ctx ->
                AnggaranKategori.clearAll(ctx)
                try {
                    // Here the budget target is written as 0 instead of removed, and the profile
                    // keys are kept.
                    ctx.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit()
                        .putLong("monthly_budget_target", 0L)
                        .remove("custom_accounts")
                        .remove("blokir_app")
                        .remove("blokir_kata")
                        .apply()
                } catch (_: Exception) {}
            }

            _insights.value = AiInsightItem(
                "ins-1",
                "AI menemukan 2 informasi baru",
                listOf(
                    Pair("Transaksi QRIS Kopi Kenangan Rp38.000", "(SMS)"),
                    Pair("Jadwal Konsultasi Gigi besok 14:00", "(WhatsApp)")
                ),
                "Baru saja",
                false
            )

            // Reset kembali ke initial value di DB secara asinkron
            database?.let { db ->
                repositoryScope.launch {
                    val dao = this@AppDataRepository.dao(db)
                    // Deletes come before inserts in the same coroutine, so the demo rows replace
                    // what was stored instead of being added next to it.
                    dao.deleteAllTransactions()
                    dao.deleteAllAgendas()
                    dao.deleteAllChatMessages()
                    dao.insertTransactions(initialTransactions.map { TransactionEntity.fromModel(it) })
                    dao.insertAgendas(initialAgendas.map { AgendaEntity.fromModel(it) })
                    dao.insertChatMessages(initialChatMessages.map { ChatMessageEntity.fromModel(it) })
                }
            }
        }
    }

    // ==========================================
    // 11. INTEGRASI LOG & MULTI-INTENT (CONFLICT RESOLUTION)
    // ==========================================

    fun resolveBudgetConflict(caseId: String) {
        // Only cases whose id matches are changed, and map keeps their order; an unknown id still
        // emits a new list with equal contents.
        val updated = _multiIntentCases.value.map { case ->
            if (case.id == caseId) {
                val newItem = case.financialItem.copy(
                    conflictWarning = null,
                    note = "Anggaran dialihkan ke Pos Cadangan (Aman)."
                )
                case.copy(financialItem = newItem)
            } else case
        }
        _multiIntentCases.value = updated
    }

    fun resolveScheduleConflict(caseId: String, newTime: String) {
        // Same matching rule as resolveBudgetConflict; newTime is stored as given and is not
        // checked for a fresh clash.
        val updated = _multiIntentCases.value.map { case ->
            if (case.id == caseId) {
                val newAgenda = case.agendaItem.copy(
                    time = newTime,
                    conflictWarning = null,
                    note = "Jadwal digeser ke $newTime (Tidak Ada Bentrok)"
                )
                case.copy(agendaItem = newAgenda)
            } else case
        }
        _multiIntentCases.value = updated
    }

    // ==========================================
    // 12. INTEGRASI BALIKAN AI DIGEST OTOMATIS
    // ==========================================
    fun saveDigest(context: Context, title: String, bullets: List<Pair<String, String>>) {
        // Time plus a random UUID keeps ids distinct even for two digests created in the same
        // millisecond.
        _insights.value = AiInsightItem(
            "ai-digest-${System.currentTimeMillis()}-${UUID.randomUUID()}",
            title,
            bullets,
            "Baru saja",
            false
        )
        // Simpan ke prefs
        try {
            // Stored shape, e.g. for one bullet ("Kopi", "SMS"):
            // {"title":"...","bullets":[{"t":"Kopi","s":"SMS"}]}.
            val obj = JSONObject()
                .put("title", title)
            val arr = JSONArray()
            bullets.forEach { b ->
                arr.put(JSONObject()
                    .put("t", b.first)
                    .put("s", b.second))
            }
            obj.put("bullets", arr)
            prefsOf(context).edit().putString("ai_digest", obj.toString()).apply()
        } catch (_: Exception) { /* abaikan kalau gagal */ }
        // Tambah counter laporan AI yang belum dibaca
        _aiReportUnread.value = _aiReportUnread.value + 1
        // The counter is raised and saved even when the digest JSON above failed to save.
        try {
            prefsOf(context).edit().putInt("ai_report_unread", _aiReportUnread.value).apply()
        } catch (_: Exception) {}
    }

    // ==========================================
    // 13. INTEGRASI CHAT AI ASISTEN
    // ==========================================
    fun sendChatMessage(userText: String) {
        // Same id scheme as digests, so messages sent within one millisecond still get different
        // ids.
        val userMsg = ChatMessage(
            "msg-${System.currentTimeMillis()}-${UUID.randomUUID()}",
            true,
            userText,
            "Sekarang"
        )
        // This list already holds the new user message and is handed to the reply, so the reply
        // does not depend on reading the flow again.
        val updated = _chatMessages.value + listOf(userMsg)
        _chatMessages.value = updated

        // Save user message to DB
        database?.let { db ->
            repositoryScope.launch {
                this@AppDataRepository.dao(db).insertChatMessage(ChatMessageEntity.fromModel(userMsg))
            }
        }

        // Balasan AI dibuat secara asinkron
        repositoryScope.launch {
            // Runs even when database is null, and has no ordering against the insert launched
            // above.
            sendChatMessageReply(userText, updated, this@AppDataRepository)
        }
    }

    // ==========================================
    // 14. FUNCTIONS UNTUK MENGUBAH ACCENT COLOR
    // ==========================================
    fun setAccentColor(colorKey: String, context: Context?) {
        _accentColor.value = colorKey
        // With a null context the colour changes only in memory and is not saved.
        if (context != null) {
            try {
                context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit()
                    .putString("app_accent_color", colorKey)
                    .apply()
            } catch (_: Exception) {}
        }
    }

    // ==========================================
    // 15. FUNCTIONS UNTUK MENGUBAH PIN APP
    // ==========================================
    fun setAppPin(context: Context, pin: String) {
        // Hanya hash SHA-256-nya yang disimpan, tidak pernah PIN aslinya
        val hash = sha256(pin)
        _appPinHash.value = hash
        try {
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit()
                .putString("app_pin", hash)
                .apply()
        } catch (_: Exception) {}
    }

    // ==========================================
    // 16. FUNCTIONS UNTUK MENGUBAH JADWAL AUTO-HAPUS LOG (hari)
    // ==========================================
    fun setAutoHapusLog(context: Context, hari: Int) {
        // Set before updateNotificationLogs below so the re-applied logs use the new day count; a
        // failed prefs write does not stop it.
        _autoHapusLogHari.value = hari
        try {
            prefsOf(context).edit().putInt("log_auto_hapus_hari", hari).apply()
        } catch (_: Exception) {}
        // Terapkan ulang pengaturan baru ke log yang ada
        updateNotificationLogs(_notificationLogs.value)
    }

}
