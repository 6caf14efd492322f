/*
 * Holds the app's in-memory state (transactions, agendas, chat, notification logs, accounts and
 * settings) as StateFlows in one lazily created repository, and mirrors it to Room through AppDao
 * and to the SharedPreferences file aturai_prefs. initDatabase must run first: it keeps the
 * application context and the database, loads preferences synchronously, then launches coroutines
 * that save notification logs whenever they change and load stored rows into the flows. Most
 * mutating methods update a flow first, so readers see the change at once, and then write to Room
 * in fire-and-forget launches on repositoryScope; preference writes use apply(). A notification
 * log is created by enqueuePending, addNotificationLog or catatOtomatisDariNotif, is settled by
 * approvePending or ignorePending, and every log list goes through updateNotificationLogs, which
 * prunes by age and makes ids unique. The methods that call GeminiApiService build the AI context,
 * insights, chat replies and parsed notifications.
 */
package com.example.data

import android.content.Context
import android.net.Uri
import com.example.data.ai.AiProxy
import com.example.data.ai.GeminiApiService
import com.example.data.db.AgendaEntity
import com.example.data.db.AppDao
import com.example.data.db.AppDatabase
import com.example.data.db.ChatMessageEntity
import com.example.data.db.TransactionEntity
import com.example.model.AccountItem
import com.example.model.AgendaItem
import com.example.model.AiInsightItem
import com.example.model.BackupPayload
import com.example.model.ChatMessage
import com.example.model.DailyFlow
import com.example.model.ExtractedAgendaItem
import com.example.model.ExtractedFinancialItem
import com.example.model.KonflikAgenda
import com.example.model.MonthlyFlow
import com.example.model.MultiIntentCase
import com.example.model.NotificationLogItem
import com.example.model.TransactionItem
import com.example.model.TransactionSource
import com.example.model.WeeklyFlow
import com.example.work.LaporanBulanan
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single source of truth — Uses StateFlow for realtime reactive data flow.
 */
class AppDataRepository private constructor() {

    /**
     * Application context captured by initDatabase. It is null before that call, so the steps that
     * read it through appContext?.let (simpanBool, simpanNotifLogs, reminder scheduling and
     * cancelling, the digest write in refreshAiInsight) silently skip their side effect until
     * initialization.
     */
    private var appContext: Context? = null

    // ---------- Database ----------
    private var database: AppDatabase? = null

    /**
     * Every fire-and-forget Room write and AI call runs in this scope. SupervisorJob keeps one
     * failed child from cancelling the others, and Dispatchers.IO runs children on a shared thread
     * pool, so separate launches are not ordered relative to each other. Nothing in this class
     * cancels the scope.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The balance comes from transactions only: it is income minus expense. addTransaction moves
     * it incrementally and recalculateTotals rebuilds it; the balance fields of _accounts never
     * feed into it.
     */
    private val _balance = MutableStateFlow(0L)
    val balance: StateFlow<Long> = _balance.asStateFlow()

    private val _isBalanceHidden = MutableStateFlow(false)
    val isBalanceHidden: StateFlow<Boolean> = _isBalanceHidden.asStateFlow()

    private val _income = MutableStateFlow(0L)
    val income: StateFlow<Long> = _income.asStateFlow()

    private val _expense = MutableStateFlow(0L)
    val expense: StateFlow<Long> = _expense.asStateFlow()

    /**
     * Accounts are stored only in SharedPreferences under custom_accounts, through
     * saveAccountsToPrefs, and never in Room. Their order matters because akunDefault takes the
     * first entry.
     */
    private val _accounts = MutableStateFlow<List<AccountItem>>(emptyList())
    val accounts: StateFlow<List<AccountItem>> = _accounts.asStateFlow()

    // ==========================
    // Profile: name / email / phone
    // ==========================
    // Plain user activity states & metadata
    private val _userName = MutableStateFlow("")
    val userName: StateFlow<String> = _userName.asStateFlow()

    private val _userEmail = MutableStateFlow("")
    val userEmail: StateFlow<String> = _userEmail.asStateFlow()

    private val _userPhone = MutableStateFlow("")
    val userPhone: StateFlow<String> = _userPhone.asStateFlow()

    // Preferensi batas anggaran bulanan
    private val _monthlyBudgetTarget = MutableStateFlow(0L)
    /**
     * Zero means no target has been set. buildAiContext still prints it, so with a zero target the
     * remaining amount reads as minus the month's spending.
     */
    val monthlyBudgetTarget: StateFlow<Long> = _monthlyBudgetTarget.asStateFlow()

    // ==========================
    // Theme & Color preferences
    // ==========================
    // Preferensi Appearance: Mode Tema & Aksen Warna
    // "TERANG" (default)
    private val _themeMode = MutableStateFlow("TERANG")
    /**
     * Persisted under app_theme_mode by setThemeMode and read back in initDatabase with the same
     * TERANG default.
     */
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    // Nama accent color (default EMERALD)
    private val _accentColor = MutableStateFlow("EMERALD")
    /**
     * Persisted under app_accent_color by setAccentColor and restored in initDatabase; any string
     * is accepted.
     */
    val accentColor: StateFlow<String> = _accentColor.asStateFlow()

    // ==========================
    // Profile avatar URI
    // ==========================
    // Avatar profil: URI gambar
    private val _userAvatarUri = MutableStateFlow<String?>(null)
    /**
     * Holds either the absolute path of the copy in filesDir, after updateAvatarFile succeeds, or
     * the raw source URI string when the copy throws. null means no avatar.
     */
    val userAvatarUri: StateFlow<String?> = _userAvatarUri.asStateFlow()

    // ==========================
    // Notification Settings
    // ==========================
    // Preferensi Pengaturan Notifikasi & Keamanan
    private val _billReminder = MutableStateFlow(true)
    val billReminder: StateFlow<Boolean> = _billReminder.asStateFlow()

    private val _agendaReminder = MutableStateFlow(true)
    val agendaReminder: StateFlow<Boolean> = _agendaReminder.asStateFlow()

    // ==========================
    // Hapus Otomatis Agenda Selesai (enabled by default)
    // ==========================
    // Auto-hapus agenda yang sudah selesai 1×24 jam setelah ditandai selesai (default ON)
    private val _autoDeleteCompletedAgenda = MutableStateFlow(true)
    /**
     * cleanupCompletedAgendas reads this flag and does nothing unless it is true or the caller
     * forces a purge.
     */
    val autoDeleteCompletedAgenda: StateFlow<Boolean> = _autoDeleteCompletedAgenda.asStateFlow()

    // ==========================
    // Security Settings
    // ==========================
    private val _biometricLock = MutableStateFlow(true)
    val biometricLock: StateFlow<Boolean> = _biometricLock.asStateFlow()

    // Flag apakah mode data demo aktif.
    private val _demoEnabled = MutableStateFlow(true)
    /**
     * Starts true, but initDatabase sets it from the preference pass, which ends with false, and
     * sets it to false again in its seed coroutine. setDemoData is the only other writer.
     */
    val demoEnabled: StateFlow<Boolean> = _demoEnabled.asStateFlow()

    // ==========================
    // Dynamic Rules (Security & Filters)
    // ==========================
    // "Tutup Aplikasi" (blacklist): paket aplikasi -> label. Notifikasi dari paket ini diabaikan.
    private val _blockedApps = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * The key is the package name and the value the label for display; isBlocked looks only at the
     * keys.
     */
    val blockedApps: StateFlow<Map<String, String>> = _blockedApps.asStateFlow()

    // "Tutup Kata Kunci": kata-kunci yang, jika muncul di teks notifikasi, ikut diblokir.
    private val _blockedKeywords = MutableStateFlow<List<String>>(emptyList())
    /**
     * Stored newline-joined under blokir_kata, so a keyword that contained a newline would come
     * back as two keywords after a restart.
     */
    val blockedKeywords: StateFlow<List<String>> = _blockedKeywords.asStateFlow()

    // Jumlah ringkasan AI yang belum dibaca
    private val _aiReportUnread = MutableStateFlow(0)
    /**
     * saveDigest raises this count by one and markAiReportsRead sets it to zero; both persist it
     * under ai_report_unread.
     */
    val aiReportUnread: StateFlow<Int> = _aiReportUnread.asStateFlow()

    // ==========================
    // Digest / AI Report Frequency (jam, default 0)
    // ==========================
    private val _digestIntervalHours = MutableStateFlow(0)
    /**
     * Set by setDigestInterval and restored in initDatabase with a default of 0; this class only
     * stores and exposes it.
     */
    val digestIntervalHours: StateFlow<Int> = _digestIntervalHours.asStateFlow()

    // ==========================
    // Sinkronisasi Cloud Terakhir
    // ==========================
    private val _lastDriveSync = MutableStateFlow("Hari ini, 04:30 WIB")
    /**
     * Display text only: syncDrive replaces it with a fixed label and nothing persists it.
     */
    val lastDriveSync: StateFlow<String> = _lastDriveSync.asStateFlow()

    // ==========================
    // API key milik pengguna; kosong secara default.
    // ==========================
    // Kunci API Gemini milik user.
    private val _userApiKey = MutableStateFlow("")
    /**
     * updateApiKey trims the key before storing it under gemini_api_key; an empty string means no
     * key has been entered.
     */
    val userApiKey: StateFlow<String> = _userApiKey.asStateFlow()

    /**
     * All three seed lists are empty, so the seeding branches in seedAndLoadDatabase and the
     * emptyState = false branch of resetAllLocalData also leave the stores empty.
     */
    private val initialTransactions = emptyList<TransactionItem>()
    private val initialAgendas = emptyList<AgendaItem>()
    private val initialChatMessages = emptyList<ChatMessage>()

    /**
     * Newest first, because addTransaction inserts at index 0. Room is updated by separate
     * asynchronous writes, so right after a change it is this list, not the database, that the UI
     * and the totals read.
     */
    private val _transactions = MutableStateFlow<List<TransactionItem>>(emptyList())
    val transactions: StateFlow<List<TransactionItem>> = _transactions.asStateFlow()

    /**
     * Also newest first. The methods that add, edit, complete or delete agendas schedule or cancel
     * AgendaReminderScheduler alarms together with the list change, so new writers of this list
     * need the same pairing.
     */
    private val _agendas = MutableStateFlow<List<AgendaItem>>(emptyList())
    val agendas: StateFlow<List<AgendaItem>> = _agendas.asStateFlow()

    /**
     * Guards the one-shot fixed bill payment so it is recorded only once. resetAllLocalData(false)
     * clears the flag and resetAllLocalData(true) sets it.
     */
    private val _upcomingBillPaid = MutableStateFlow(false)
    val upcomingBillPaid: StateFlow<Boolean> = _upcomingBillPaid.asStateFlow()

    /**
     * A placeholder insight marked as checked. It is replaced by refreshAiInsight, saveDigest,
     * updateInsight, both reset branches and the digest loaded in initDatabase.
     */
    private val _insights = MutableStateFlow(
        AiInsightItem("ins-empty", "Belum ada informasi", emptyList(), "", true)
    )
    val insights: StateFlow<AiInsightItem> = _insights.asStateFlow()

    private val initialNotificationLogs = emptyList<NotificationLogItem>()
    /**
     * Newest first. Every write to this flow in the class goes through updateNotificationLogs, so
     * age pruning and id de-duplication are always applied; a direct assignment would skip both.
     */
    private val _notificationLogs = MutableStateFlow<List<NotificationLogItem>>(emptyList())
    val notificationLogs: StateFlow<List<NotificationLogItem>> = _notificationLogs.asStateFlow()

    // Auto-hapus log notifikasi setelah N hari (default 7)
    // Retensi riwayat notifikasi (hari), disimpan di SharedPreferences.
    private val _autoHapusLogHari = MutableStateFlow(7)
    /**
     * A value of zero or less switches pruning off in saringAutoHapus.
     */
    val autoHapusLogHari: StateFlow<Int> = _autoHapusLogHari.asStateFlow()

    // ==========================
    // Dashboard flows
    // ==========================
    val pendingCount: StateFlow<Int> = PendingCountFlow(_notificationLogs)
        .stateIn(repositoryScope, SharingStarted.Eagerly, 0)

    /**
     * These derived flows must stay below repositoryScope, _notificationLogs and _transactions.
     * Property initializers run top to bottom and SharingStarted.Eagerly starts collecting during
     * construction, so a flow placed earlier would receive fields that are not yet initialized.
     * Each one starts with 0 or an empty list until its mapping first emits.
     */
    val dailyFlows: StateFlow<List<DailyFlow>> = DailyFlowsFlow(_transactions)
        .stateIn(repositoryScope, SharingStarted.Eagerly, emptyList())

    val weeklyFlows: StateFlow<List<WeeklyFlow>> = WeeklyFlowMapping(_transactions)
        .stateIn(repositoryScope, SharingStarted.Eagerly, emptyList())

    val monthlyFlows: StateFlow<List<MonthlyFlow>> = MonthlyFlowMapping(_transactions)
        .stateIn(repositoryScope, SharingStarted.Eagerly, emptyList())

    // ==========================
    // Chat Assistant messages
    // ==========================
    private val _chatMessages = MutableStateFlow(initialChatMessages)
    /**
     * Oldest first: sendChatMessage and the bot reply both append at the end, unlike transactions
     * and agendas.
     */
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages.asStateFlow()

    // Kunci-tampilkan aplikasi (PIN): hash PIN tersimpan. Kosong = belum diatur.
    private val _appPinHash = MutableStateFlow("")
    /**
     * Lowercase hex SHA-256 of the PIN as produced by sha256; clearAppPin sets it back to empty.
     */
    val appPinHash: StateFlow<String> = _appPinHash.asStateFlow()

    /**
     * Computed on each read and not observable; code that must react to PIN changes has to collect
     * appPinHash.
     */
    val isPinSet: Boolean get() = _appPinHash.value.isNotBlank()

    /**
     * KotlinJsonAdapterFactory lets Moshi build adapters for Kotlin classes by reflection; lazy
     * defers that cost until the first export, import, log save or log load.
     */
    private val backupMoshi: Moshi by lazy {
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    }

    private val backupAdapter: com.squareup.moshi.JsonAdapter<BackupPayload> by lazy {
        backupMoshi.adapter(BackupPayload::class.java)
    }

    /**
     * A parameterized List<NotificationLogItem> type is needed because the raw List class carries
     * no element type. The same adapter writes notif_logs in simpanNotifLogs and reads it back in
     * initDatabase, so both sides always agree on the format.
     */
    private val notifLogsAdapter: com.squareup.moshi.JsonAdapter<List<NotificationLogItem>> by lazy {
        val listType = com.squareup.moshi.Types.newParameterizedType(
            List::class.java,
            NotificationLogItem::class.java,
        )
        backupMoshi.adapter(listType)
    }
    companion object {
        /**
         * lazy uses synchronized initialization by default, so concurrent first accesses still
         * share one repository.
         */
        // Shared instance, created on first use
        val instance: AppDataRepository by lazy { AppDataRepository() }
        // JvmName: the getter of `instance` already takes the JVM name getInstance.
        @JvmName("sharedInstance")
        fun getInstance(): AppDataRepository = instance

        // Standard utility to format Rupiah amounts
        fun formatRupiah(amount: Long): String {
            // The Indonesian locale groups thousands with dots, so 1500000 becomes Rp1.500.000,
            // and a negative amount keeps its sign after the prefix, as in Rp-500.000.
            val formatter = NumberFormat.getNumberInstance(Locale("id", "ID"))
            return "Rp${formatter.format(amount)}"
        }

        // Compact format for graphical elements (e.g., 2jt, 150rb)
        fun formatCompactNumber(amount: Long): String {
            // Thresholds are checked from the largest down. 1_000_000 formats as 1.00jt and the
            // .00 is stripped, giving 1jt; 2_500_000 stays 2.50jt; 12_345 uses integer division
            // and gives 12rb. Anything below 1_000, including every negative amount, is printed as
            // the plain number.
            return when {
                amount >= 1_000_000_000 -> String.format(Locale.US, "%.2fM", amount / 1_000_000_000f).replace(".00", "").replace(".0M", "M")
                amount >= 1_000_000 -> String.format(Locale.US, "%.2fjt", amount / 1_000_000f).replace(".00", "").replace(".0jt", "jt")
                amount >= 1_000 -> "${amount / 1_000}rb"
                else -> amount.toString()
            }
        }
    }

    // ==========================
    // HUB INTENT SCANNER
    // ==========================
    private val _multiIntentCases = MutableStateFlow(
        listOf(
            MultiIntentCase(
                id = "case-1",
                sourcePlatform = "Pesan WhatsApp",
                timestamp = "Hari ini • 13:42 WIB",
                rawText = "“Bayar tagihan internet Indihome 350.000 jatuh tempo 25 Oktober 2026, terus ada rapat internal tanggal 23 Oktober 2026 jam 09.00.”",
                accuracyPct = 98,
                financialItem = ExtractedFinancialItem(
                    id = "fin-1",
                    typeName = "TAGIHAN",
                    title = "Tagihan Internet",
                    accuracyPct = 99,
                    sourceSnippet = "...tagihan internet Indihome 350.000 jatuh tempo 25 Oktober...",
                    amount = 350000L,
                    tagOrAccount = "Indihome",
                    dueDate = "25 Oktober 2026",
                    reminderText = "24 Okt, 09.00",
                    budgetCategory = "Tagihan & Utilitas",
                    budgetWarning = "Tagihan ini akan membuat kategori Tagihan & Utilitas melebihi kuota bulanan sebesar 12% (Sisa kuota normal: Rp200.000)."
                ),
                agendaItem = ExtractedAgendaItem(
                    id = "age-1",
                    typeName = "AGENDA",
                    title = "Rapat",
                    accuracyPct = 98,
                    sourceSnippet = "...rapat internal tanggal 23 Oktober 2026 jam 09.00...",
                    dateText = "23 Oktober 2026",
                    timeText = "09.00 WIB",
                    conflictWarning = "Pukul 09.00 - 10.00 bersamaan dengan \"Weekly Sprint Planning\" di Google Calendar."
                )
            ),
            MultiIntentCase(
                id = "case-2",
                sourcePlatform = "Pesan WhatsApp",
                timestamp = "Hari ini • 13:42 WIB",
                rawText = "“Tadi makan siang di Bebek Kaleyo 125.000 bayar debit BCA, terus jangan lupa meeting evaluasi vendor besok jam 14:00 di Zoom.”",
                accuracyPct = 98,
                financialItem = ExtractedFinancialItem(
                    id = "fin-2",
                    typeName = "PENGELUARAN FINANSIAL",
                    title = "Makan Siang Bebek Kaleyo",
                    accuracyPct = 99,
                    sourceSnippet = "...makan siang di Bebek Kaleyo 125.000 bayar debit BCA...",
                    amount = 125000L,
                    tagOrAccount = "Debit BCA",
                    transactionDate = "25 Apr • 13:15 WIB",
                    budgetCategory = "Makanan & Minuman",
                    simulationNote = "Saldo rekening BCA Prioritas menjadi Rp14.875.000. Alokasi pos makanan tersisa aman di angka Rp585.000 bulan ini."
                ),
                agendaItem = ExtractedAgendaItem(
                    id = "age-2",
                    typeName = "AGENDA RAPAT",
                    title = "Meeting Evaluasi Vendor",
                    accuracyPct = 96,
                    sourceSnippet = "...meeting evaluasi vendor besok jam 14:00 di Zoom...",
                    dateText = "Sabtu, 26 Apr 2025",
                    timeText = "14:00 - 15:00 WIB",
                    locationOrPlatform = "Zoom Cloud Meetings",
                    safeStatusText = "Slot Kalender Terbuka (Tidak Ada Bentrok) • Aman"
                )
            )
        )
    )
    /**
     * Starts with two fixed cases, and no method in this class adds or removes one. The commit,
     * ignore, resolve and toggle methods only copy the case whose id matches, changing its flags
     * or fields.
     */
    val multiIntentCases: StateFlow<List<MultiIntentCase>> = _multiIntentCases.asStateFlow()

    private fun dao(db: AppDatabase): AppDao = db.appDao()

    // Memberi ID baru pada log yang ID-nya kosong atau duplikat
    private fun ensureUniqueNotificationLogIds(list: List<NotificationLogItem>): List<NotificationLogItem> {
        // Keeps the order. The first log with a given id keeps that id, while a blank id or any
        // later repeat gets a fresh notif-<millis>-<uuid> id, which is added to the seen set as
        // well. Example: ids a, a and blank become a, new1 and new2.
        val seenIds = LinkedHashSet<String>()
        return list.map { item ->
            val id = item.id
            if (id.isBlank() || !seenIds.add(id)) {
                val newId = "notif-" + System.currentTimeMillis() + "-" + UUID.randomUUID()
                seenIds.add(newId)
                item.copy(id = newId)
            } else {
                item
            }
        }
    }

    /**
     * 24-hour HH:mm from the device clock; addTransaction uses it when the caller gives no time.
     */
    private fun jamHariIni(): String =
        SimpleDateFormat("HH:mm", Locale("id", "ID")).format(Date())

    // Mengubah "HH:mm" / "HH.mm" menjadi menit sejak tengah malam; -1 jika jam tidak terbaca
    private fun menitDari(t: String): Int {
        // Dots become colons first, so 09.30 and 09:30 both give 570. Non-digits are dropped from
        // each part, so 14:00 WIB gives 840. A missing minute part counts as 0, so 9 gives 540,
        // while an hour part with no digits returns -1, which callers treat as unreadable.
        val parts = t.replace(".", ":").split(":")
        val jam = parts.getOrNull(0)?.filter { it.isDigit() }?.toIntOrNull() ?: return -1
        val menit = parts.getOrNull(1)?.filter { it.isDigit() }?.toIntOrNull() ?: 0
        return jam * 60 + menit
    }

    /**
     * Every preference of this class lives in the aturai_prefs file. The methods that call
     * getSharedPreferences directly must use this same name, or initDatabase would not see their
     * values.
     */
    private fun prefsOf(context: Context) =
        context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)

    /**
     * Rebuilds all three totals from scratch, unlike the incremental update in addTransaction.
     * Example: income 1,000,000 with expenses of 250,000 and 100,000 gives income 1,000,000,
     * expense 350,000 and balance 650,000.
     */
    private fun recalculateTotals(items: List<TransactionItem>) {
        var sumIncome = 0L
        var sumExpense = 0L
        for (item in items) {
            if (item.isExpense) sumExpense += item.amount
            else sumIncome += item.amount
        }
        _income.value = sumIncome
        _expense.value = sumExpense
        _balance.value = sumIncome - sumExpense
    }

    /**
     * Buang log yang lebih lama dari jendela auto-hapus. Log "MENUNGGU"
     * tak disentuh.
     */
    private fun saringAutoHapus(list: List<NotificationLogItem>): List<NotificationLogItem> {
        // Logs are stamped with the current time before filtering, so an unstamped log survives at
        // least one full window. With 7 days the cutoff is now minus 7 × 86,400,000 = 604,800,000
        // ms, and a log created exactly at the cutoff is kept because the test is >=.
        val sekarang = System.currentTimeMillis()
        // Data lama sebelum kolom createdAt ada dianggap "sekarang".
        val bersih = list.map {
            if (it.createdAt <= 0L) it.copy(createdAt = sekarang) else it
        }
        val hari = _autoHapusLogHari.value
        // Pruning is off here, but the createdAt stamping above has already been applied to the
        // returned list.
        if (hari <= 0) return bersih
        val batas = sekarang - hari.toLong() * 24 * 60 * 60 * 1000L
        return bersih.filter { it.status == "MENUNGGU" || it.createdAt >= batas }
    }

    private fun updateNotificationLogs(list: List<NotificationLogItem>) {
        // Pruning runs before de-duplication, so ids are checked only among the logs that survive.
        _notificationLogs.value = ensureUniqueNotificationLogIds(saringAutoHapus(list))
    }

    /**
     * Hashes the bytes of the string in UTF-8, the Kotlin default for toByteArray. The %02x format
     * writes each byte as two lowercase hex digits, so the result is always 64 characters long.
     */
    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(input.toByteArray())
        return hash.joinToString("") { "%02x".format(it) }
    }

    /**
     * Writes the whole current account list as a JSON array under custom_accounts and replaces the
     * previous value. A null account number is written as an empty string, so it reads back as
     * empty rather than null. Any failure is swallowed and the stored value stays as it was.
     */
    private fun saveAccountsToPrefs(context: Context) {
        try {
            val prefs = context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
            val jsonArray = JSONArray()
            _accounts.value.forEach { acc ->
                val obj = JSONObject()
                obj.put("id", acc.id)
                obj.put("name", acc.name)
                obj.put("type", acc.type)
                obj.put("balance", acc.balance)
                obj.put("num", acc.accountNumber ?: "")
                jsonArray.put(obj)
            }
            prefs.edit().putString("custom_accounts", jsonArray.toString()).apply()
        } catch (e: Exception) {

        }
    }

    // Save user blocking choices
    private fun simpanBlokirApp(context: Context) {
        // Serializes the map as one JSON object of package name to label; initDatabase parses the
        // same blokir_app key back into the map.
        try {
            val obj = JSONObject()
            _blockedApps.value.forEach { (k, v) -> obj.put(k, v) }
            prefsOf(context).edit().putString("blokir_app", obj.toString()).apply()
        } catch (e: Exception) {}
    }

    /**
     * Replaces the whole stored list on each call; an empty list is written as an empty string,
     * which reads back as no keywords.
     */
    private fun simpanBlokirKata(context: Context) {
        try {
            prefsOf(context).edit().putString("blokir_kata", _blockedKeywords.value.joinToString("\n")).apply()
        } catch (e: Exception) {}
    }

    /**
     * Unlike the other savers it takes no context and uses appContext, so a toggle made before
     * initDatabase changes only memory and is lost on restart.
     */
    private fun simpanBool(key: String, v: Boolean) { appContext?.let { try { it.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit().putBoolean(key, v).apply() } catch(e:Exception){} } }

    /**
     * Saves at most the first 100 logs. New logs are prepended, so these are the newest ones.
     * Being internal, it can be called from other code in the same module.
     */
    internal fun simpanNotifLogs() {
        appContext?.let { context ->
            try {
                val keep = _notificationLogs.value.take(100)
                context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
                    .edit().putString("notif_logs", notifLogsAdapter.toJson(keep)).apply()
            } catch (e: Exception) {}
        }
    }

    /**
     * Name and account number are trimmed but not checked for blanks or duplicates. The id joins
     * the clock and a random UUID, so two accounts added in the same millisecond still differ. The
     * account goes to prefs only, never to Room.
     */
    fun addCustomAccount(context: Context, name: String, type: String, initialBalance: Long, accountNumber: String? = null) {
        val newAcc = AccountItem(
            id = "acc-" + System.currentTimeMillis() + "-" + UUID.randomUUID(),
            name = name.trim(),
            type = type,
            balance = initialBalance,
            accountNumber = accountNumber?.trim()
        )
        val currentAccs = _accounts.value.toMutableList()
        currentAccs.add(newAcc)
        _accounts.value = currentAccs
        saveAccountsToPrefs(context)
    }


    /**
     * Blank input and a case-insensitive duplicate are ignored without writing prefs, so adding
     * Promo while promo is stored changes nothing.
     */
    fun addBlockedKeyword(context: Context, word: String) {
        val trimmed = word.trim()
        if (trimmed.isNotBlank() && !_blockedKeywords.value.any { it.equals(trimmed, ignoreCase = true) }) {
            val updated = _blockedKeywords.value.toMutableList()
            updated.add(trimmed)
            _blockedKeywords.value = updated
            simpanBlokirKata(context)
        }
    }

    /**
     * The arguments are passed by position in the NotificationLogItem constructor order; the
     * fields not passed take that class's defaults. The new log goes to the head of the list and
     * then through updateNotificationLogs.
     */
    fun addNotificationLog(
        packageName: String,
        appName: String,
        title: String,
        text: String,
        isAuditedByAi: Boolean,
        auditReason: String
    ) {
        val newLog = NotificationLogItem(
            "notif-" + System.currentTimeMillis() + "-" + UUID.randomUUID(),
            packageName,
            appName,
            title,
            text,
            "Baru saja",
            isAuditedByAi,
            auditReason
        )
        updateNotificationLogs(listOf(newLog) + _notificationLogs.value)
    }

    /**
     * Builds a verified transaction, puts it first in the list, moves the totals incrementally and
     * queues a Room insert. A missing date or time falls back to today in dd MMM yyyy and HH:mm.
     * Nothing rejects zero or negative amounts; such values move the totals by exactly that
     * amount.
     */
    fun addTransaction(
        title: String,
        subtitle: String,
        amount: Long,
        isExpense: Boolean,
        account: String,
        category: String,
        inputSource: TransactionSource,
        sourceBadgeText: String,
        note: String? = null,
        date: String? = null,
        time: String? = null
    ) {
        val newTx = TransactionItem(
            id = "tx-" + System.currentTimeMillis() + "-" + UUID.randomUUID(),
            title = title,
            subtitle = subtitle,
            amount = amount,
            isExpense = isExpense,
            date = date ?: tanggalHariIni(),
            time = time ?: jamHariIni(),
            account = account,
            category = category,
            inputSource = inputSource,
            sourceBadgeText = sourceBadgeText,
            isVerified = true,
            note = note
        )

        // A new list is needed because a StateFlow emits only when the new value is not equal to
        // the old one.
        val currentList = _transactions.value.toMutableList()
        currentList.add(0, newTx)
        _transactions.value = currentList

        // Only expenses trigger the category budget check, and the check receives the list that
        // already contains the new transaction, with appContext still null if initDatabase has not
        // run.
        if (isExpense) {
            _expense.value = _expense.value + amount
            _balance.value = _balance.value - amount
            // Pengeluaran baru = cek ambang anggaran kategori ini
            AnggaranKategori.cekPeringatan(appContext, category, _transactions.value)
        } else {
            _income.value = _income.value + amount
            _balance.value = _balance.value + amount
        }

        syncAccountBalanceForTransaction(account, amount, isExpense)

        // Save to Room Database
        database?.let { database ->
            repositoryScope.launch {
                // The Room insert runs after the in-memory change and after the caller has
                // returned; if it fails, memory and database differ until the next load.
                dao(database).insertTransaction(TransactionEntity.fromModel(newTx))
            }
        }
    }

    /**
     * Creates a user-sourced agenda with a clock-plus-UUID id at the head of the list, schedules
     * its reminder when a context is available, and inserts it into Room asynchronously.
     */
    fun addAgendaItem(
        title: String,
        category: String,
        date: String,
        timeStart: String,
        timeEnd: String,
        location: String? = null,
        reminder: String = "Pengingat 15 menit sebelumnya",
        recurrence: String? = null,
        notes: String? = null
    ) {
        val newAgenda = AgendaItem(
            id = "ag-" + System.currentTimeMillis() + "-" + UUID.randomUUID(),
            title = title,
            category = category,
            date = date,
            timeStart = timeStart,
            timeEnd = timeEnd,
            locationOrLink = location,
            sourceBadge = "Diinput Pengguna",
            reminderNote = reminder,
            recurrence = recurrence
        )
        val currentList = _agendas.value.toMutableList()
        currentList.add(0, newAgenda)
        _agendas.value = currentList
        appContext?.let { AgendaReminderScheduler.schedule(it, newAgenda) }
        database?.let { database ->
            repositoryScope.launch {
                dao(database).insertAgenda(AgendaEntity.fromModel(newAgenda))
            }
        }
    }

    /**
     * Takes the first account and normalizes its name through DeteksiAkun.dariTeks when that
     * returns a value; with no accounts the result is Tunai.
     */
    fun akunDefault(): String =
        _accounts.value.firstOrNull()?.let {
            DeteksiAkun.dariTeks(it.name) ?: it.name
        } ?: "Tunai"

    /**
     * Akun untuk transaksi hasil struk. Kalau metode bukan tunai, pakai akun
     * bernama sama; kalau tidak ada, jatuh ke akun tunai.
     */
    fun akunUntukStruk(metode: String? = null): String {
        // For a non-cash method, the first account wins whose upper-cased name equals the method,
        // contains it or is contained in it; for example, the method debit matches an account
        // named Debit Card. Failing that, DeteksiAkun.dariTeks on the raw method is tried. Cash
        // methods, null, blank text and no match all fall through to the cash search and finally
        // to Tunai.
        val all = _accounts.value
        val m = metode?.trim()?.uppercase() ?: ""
        // Any method text containing TUNAI or CASH counts as cash, so CASHBACK also skips the
        // account-name search.
        val bukanTunai = m.isNotBlank() && !m.contains("TUNAI") && !m.contains("CASH")
        if (bukanTunai) {
            all.firstOrNull { a ->
                val n = a.name.uppercase()
                n == m || m.contains(n) || n.contains(m) ||
                    DeteksiAkun.dariTeks(a.name)?.uppercase() == m
            }?.let { return it.name }
            DeteksiAkun.dariTeks(metode)?.let { return it }
        }
        // Tunai: tipe CASH/TUNAI, atau akun bernama DOMPET/TUNAI, atau memuat KAS
        all.firstOrNull { a ->
            val t = a.type.uppercase()
            t == "CASH" || t == "TUNAI" ||
                a.name.equals("DOMPET", ignoreCase = true) ||
                a.name.equals("TUNAI", ignoreCase = true) ||
                a.name.contains("KAS", ignoreCase = true)
        }?.let { return it.name }
        return "Tunai"
    }

    /**
     * Adds the agenda with the supplied times, then marks the log approved and puts timeStart in
     * the audit reason. An unknown logId still adds the agenda; only the log update then finds
     * nothing to change.
     */
    fun approveAgendaPending(logId: String, title: String, date: String, timeStart: String, timeEnd: String) {
        addAgendaItem(
            title = title.ifBlank { "Agenda dari Notifikasi" },
            category = "Kerja",
            date = date,
            timeStart = timeStart,
            timeEnd = timeEnd,
            location = null,
            reminder = "Pengingat 15 menit sebelumnya",
            recurrence = null,
            notes = null
        )
        val list = _notificationLogs.value.map {
            if (it.id == logId) it.copy(isAuditedByAi = true, auditReason = "Ditambahkan ke Agenda ($timeStart)", status = "DISETUJUI") else it
        }
        updateNotificationLogs(list)
    }

    /**
     * The month abbreviation comes from the Indonesian locale, so this text differs from the
     * yyyy-MM-dd and dd-MM-yyyy forms that buildAiContext matches for agendas.
     */
    private fun tanggalHariIni(): String {
        val fmt = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
        return fmt.format(Date())
    }

    private fun syncAccountBalanceForTransaction(accountName: String, amount: Long, isExpense: Boolean) {
        // Pengeluaran TIDAK memotong saldo akun di sini.
    }

    fun approvePending(
        logId: String,
        kind: String? = null,
        amount: Long? = null,
        category: String? = null,
        account: String? = null
    ) {
        // An unknown id returns without any change. A non-null kind, amount or category from the
        // caller overrides the log's value, while account overrides only when it is not blank.
        val log = _notificationLogs.value.find { it.id == logId } ?: return
        
        // Terapkan nilai seleksi dari pengguna atau fallback ke nilai asli log
        val activeKind = kind ?: log.kind
        val activeAmount = amount ?: log.amount
        val activeCat = category ?: log.category
        val activeAcc = account?.takeIf { it.isNotBlank() } ?: log.account
        
        // Update model in memory with active selected items
        val finalLog = log.copy(
            kind = activeKind,
            amount = activeAmount,
            category = activeCat,
            account = activeAcc
        )

        // AGENDA entries always land on the date text Hari ini from 14:00 to 15:00, with the app
        // name as location; the log's own date and time fields are used only for transactions.
        when (finalLog.kind) {
            "AGENDA" -> {
                val agendaTitle = finalLog.title.takeIf { it.isNotBlank() }
                    ?: finalLog.merchant.takeIf { it.isNotBlank() }
                    ?: "Agenda dari Notifikasi"
                addAgendaItem(
                    title = agendaTitle,
                    category = "Kerja",
                    date = "Hari ini",
                    timeStart = "14:00",
                    timeEnd = "15:00",
                    location = finalLog.appName,
                    reminder = "Pengingat 15 menit sebelumnya",
                    recurrence = null,
                    notes = finalLog.text
                )
            }
            "PENGELUARAN", "PEMASUKAN" -> {
                val txTitle = finalLog.merchant.takeIf { it.isNotBlank() }
                    ?: finalLog.title.takeIf { it.isNotBlank() }
                    ?: "Transaksi Notifikasi"
                val isExpense = finalLog.kind == "PENGELUARAN"
                
                // Sesuaikan sumber dana agar sesuai dengan tangkapan notifikasi / scan struk
                val resolvedAccount = if (activeAcc.isNotBlank()) activeAcc else {
                    // Account resolution order: a non-blank chosen account first; then, for
                    // scanned images (package scan.gambar or an app name containing Scan), the
                    // cash-style result of akunUntukStruk without a method; otherwise
                    // DeteksiAkun.dariNotifikasi, and finally akunDefault.
                    if (finalLog.packageName == "scan.gambar" || finalLog.appName.contains("Scan", ignoreCase = true)) {
                        akunUntukStruk()
                    } else {
                        DeteksiAkun.dariNotifikasi(
                            finalLog.packageName,
                            finalLog.appName,
                            finalLog.text
                        ) ?: akunDefault()
                    }
                }
                // A blank category becomes Lainnya for the transaction only; the log update below
                // keeps the blank value.
                val finalCategory = activeCat.ifBlank { "Lainnya" }
                
                addTransaction(
                    title = txTitle,
                    subtitle = "Notifikasi • Disetujui pengguna",
                    amount = finalLog.amount,
                    isExpense = isExpense,
                    account = resolvedAccount,
                    category = finalCategory,
                    inputSource = TransactionSource.AI_NOTIF,
                    sourceBadgeText = "Notif • ${finalLog.appName}",
                    note = finalLog.text,
                    date = finalLog.date.ifBlank { null },
                    time = finalLog.time.ifBlank { null }
                )
            }
            else -> {
            }
        }

        // An unknown kind creates nothing above but still reaches this point and is marked
        // DISETUJUI with a generic reason.
        val statusText = when (finalLog.kind) {
            "AGENDA" -> "Ditambahkan ke Agenda"
            "PENGELUARAN" -> "Dicatat pengeluaran ${formatRupiah(finalLog.amount)}"
            "PEMASUKAN" -> "Dicatat pemasukan ${formatRupiah(finalLog.amount)}"
            else -> "Disetujui"
        }

        // The list is read again after the add calls, which do not touch logs. The stored account
        // is activeAcc, so it can stay blank even when the transaction used a resolved account.
        val listOld = _notificationLogs.value
        val listNew = listOld.map {
            if (it.id == logId) {
                it.copy(
                    isAuditedByAi = true,
                    auditReason = statusText,
                    status = "DISETUJUI",
                    kind = finalLog.kind,
                    amount = finalLog.amount,
                    category = finalLog.category,
                    account = finalLog.account
                )
            } else {
                it
            }
        }
        updateNotificationLogs(listNew)
    }

    /**
     * A blank package name is ignored, and a blank label falls back to the package name.
     */
    fun blockApp(context: Context, packageName: String, appName: String) {
        if (packageName.isBlank()) return
        val currentMap = _blockedApps.value
        val finalName = appName.ifBlank { packageName }
        // An empty map becomes an immutable singletonMap. Later additions copy into a
        // LinkedHashMap, which keeps insertion order and never changes the previous map object.
        _blockedApps.value = if (currentMap.isEmpty()) {
            Collections.singletonMap(packageName, finalName)
        } else {
            LinkedHashMap(currentMap).apply {
                put(packageName, finalName)
            }
        }
        simpanBlokirApp(context)
        // Existing logs from the package are removed at once, pending ones included; unblockApp
        // does not bring them back.
        val remainingLogs = _notificationLogs.value.filter { item ->
            item.packageName != packageName
        }
        updateNotificationLogs(remainingLogs)
    }

    /**
     * Menyusun ringkasan keuangan dalam bahasa Indonesia untuk dipakai sebagai
     * konteks asisten AI. Memakai data dari database, atau state jika database
     * belum tersedia.
     */
    suspend fun buildAiContext(): String {
        // Prefers the first emission of each database table, so the summary reflects stored rows;
        // when the DAO result is null or nothing is emitted, it falls back to the in-memory lists.
        fun rp(value: Long): String = formatRupiah(value)

        val dao = database?.appDao()
        val allTransactions: List<TransactionItem> = if (dao != null) {
            dao.getAllTransactions()?.firstOrNull()?.map { it.toModel() } ?: _transactions.value
        } else {
            _transactions.value
        }
        val allAgendas: List<AgendaItem> = if (dao != null) {
            dao.getAllAgendas()?.firstOrNull()?.map { it.toModel() } ?: _agendas.value
        } else {
            _agendas.value
        }
        val accounts = _accounts.value
        val budget = _monthlyBudgetTarget.value

        val now = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so a transaction counts as this month only when
        // LaporanBulanan.bulanDari returns the same year and zero-based month pair.
        val bulanIni = now.get(Calendar.YEAR) to now.get(Calendar.MONTH)
        val trxBulanIni = allTransactions.filter { LaporanBulanan.bulanDari(it.date) == bulanIni }

        val totalMasuk = trxBulanIni.filter { !it.isExpense }.sumOf { it.amount }
        val totalKeluar = trxBulanIni.filter { it.isExpense }.sumOf { it.amount }

        // The comparators set the order before take(8) is applied in the output, so at most eight
        // categories and eight accounts are listed.
        val keluarPerKategori = trxBulanIni.filter { it.isExpense }
            .groupBy { it.category }
            .map { it.key to it.value.sumOf { t -> t.amount } }
            .sortedWith(BuildAiContextCategoryComparator())

        val keluarPerAkun = trxBulanIni.filter { it.isExpense }
            .groupBy { it.account }
            .map { it.key to it.value.sumOf { t -> t.amount } }
            .sortedWith(BuildAiContextAccountComparator())

        // Unpaid bills are agendas with isBill set and isBillPaid not set; a null billAmount is
        // printed as Rp0.
        val tagihanBelumBayar = allAgendas.filter { it.isBill && !it.isBillPaid }
        val today = Calendar.getInstance()
        val todayIso = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today.time)
        val todayDisplay = SimpleDateFormat("dd-MM-yyyy", Locale("id", "ID")).format(today.time)
        // Today's agendas match a date in yyyy-MM-dd, in dd-MM-yyyy, or any text containing Hari
        // ini in any case; other date texts do not match.
        val agendaHariIni = allAgendas.filter {
            !it.isCompleted &&
                (it.date == todayIso || it.date == todayDisplay || it.date.contains("Hari ini", ignoreCase = true))
        }

        val sb = StringBuilder()
        sb.appendLine("Bulan ini — pemasukan: ${rp(totalMasuk)}, pengeluaran: ${rp(totalKeluar)}.")
        // The remainder can be negative: with a 2,000,000 budget and 2,500,000 spent it reads sisa
        // Rp-500.000.
        sb.appendLine("Anggaran bulanan: ${rp(budget)}, terpakai ${rp(totalKeluar)}, sisa ${rp(budget - totalKeluar)}.")
        if (accounts.isNotEmpty()) {
            sb.appendLine("Sumber dana: ${accounts.joinToString(", ") { it.name }}.")
        }
        if (keluarPerKategori.isNotEmpty()) {
            sb.appendLine("Pengeluaran per kategori: ${keluarPerKategori.take(8).joinToString(", ") { (cat, jml) -> "$cat ${rp(jml)}" }}.")
        }
        if (keluarPerAkun.isNotEmpty()) {
            sb.appendLine("Pengeluaran per sumber dana: ${keluarPerAkun.take(8).joinToString(", ") { (acc, jml) -> "$acc ${rp(jml)}" }}.")
        }
        if (tagihanBelumBayar.isNotEmpty()) {
            sb.appendLine("Tagihan belum dibayar: ${tagihanBelumBayar.joinToString(", ") { "${it.title} ${rp(it.billAmount ?: 0)}" }}.")
        }
        if (agendaHariIni.isNotEmpty()) {
            sb.appendLine("Agenda hari ini: ${agendaHariIni.joinToString(", ") { "${it.timeStart} ${it.title}" }}.")
        }
        sb.appendLine("Jumlah transaksi bulan ini: ${trxBulanIni.size} (total tercatat ${allTransactions.size}).")
        // trim drops the final newline that appendLine leaves.
        return sb.toString().trim()
    }

    fun catatOtomatisDariNotif(
        packageName: String,
        appName: String,
        title: String,
        text: String,
        isExpense: Boolean,
        amount: Long,
        category: String,
        merchant: String,
        account: String
    ) {
        // Records the transaction at once with no review step, then adds a log that is already
        // approved. The title falls back from merchant to notification title to Transaksi
        // Notifikasi. A blank category becomes Lainnya for the transaction, while the log keeps
        // the category as given.
        val actualMerchant = if (merchant.isNotBlank()) merchant else title.ifBlank { "Transaksi Notifikasi" }
        addTransaction(
            title = actualMerchant,
            subtitle = "Notifikasi • Dicatat otomatis",
            amount = amount,
            isExpense = isExpense,
            account = account,
            category = category.ifBlank { "Lainnya" },
            inputSource = TransactionSource.AI_NOTIF,
            sourceBadgeText = "Notif otomatis • $appName",
            note = text
        )

        val newLog = NotificationLogItem(
            id = "notif-${System.currentTimeMillis()}-${UUID.randomUUID()}",
            packageName = packageName,
            appName = appName,
            title = title,
            text = text,
            timestamp = "Baru saja",
            isAuditedByAi = true,
            auditReason = "Disetujui otomatis: ${if (isExpense) "pengeluaran" else "pemasukan"} ${formatRupiah(amount)} • $account",
            status = "DISETUJUI",
            kind = if (isExpense) "PENGELUARAN" else "PEMASUKAN",
            amount = amount,
            category = category,
            merchant = merchant,
            account = account
        )

        updateNotificationLogs(listOf(newLog) + _notificationLogs.value)
    }

    fun cekBentrokAgenda(
        date: String,
        timeStart: String,
        timeEnd: String
    ): KonflikAgenda? {
        // An unreadable start returns null, so no conflict is reported. An end at or before the
        // start becomes start plus one hour, both for the new slot and for each existing agenda.
        val startMenit = menitDari(timeStart)
        if (startMenit < 0) return null
        var endMenit = menitDari(timeEnd)
        if (endMenit <= startMenit) {
            endMenit = startMenit + 60 // default 1 jam fallback
        }

        // Hanya cek agenda aktif (belum selesai) di tanggal yang sama
        val agendaSehari = _agendas.value.filter {
            // Dates are compared as trimmed text, so the same day written in two different formats
            // is not treated as the same day.
            it.date.trim() == date.trim() && !it.isCompleted
        }

        // Agendas are checked in list order, newest first, and only the first conflict found is
        // returned.
        for (ag in agendaSehari) {
            val agStart = menitDari(ag.timeStart)
            // An existing agenda with an unreadable start is skipped rather than counted as a
            // conflict.
            if (agStart < 0) continue
            var agEnd = menitDari(ag.timeEnd)
            if (agEnd <= agStart) agEnd = agStart + 60

            // Rumus overlap: s1 < e2 && s2 < e1
            val overlap = startMenit < agEnd && agStart < endMenit
            // Example: a new slot 09:00–10:00 is 540–600 and an existing 09:30–10:30 is 570–630;
            // 540 < 630 and 570 < 600, so they overlap and the suggestion is 10:30–11:30. Touching
            // slots such as 09:00–10:00 and 10:00–11:00 do not overlap. No wrap is applied, so the
            // suggested times can pass 24:00.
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
        // now is read once, so every agenda is judged against the same instant.
        val now = System.currentTimeMillis()
        // The end time comes from one of three sources in turn: completedAt when positive, else
        // the parsed date with the end or start time, else the end of that day; an agenda whose
        // date cannot be parsed is kept. Example: completed at 10:00 and checked at 09:59 the next
        // day is 86,340,000 ms old, below 86,400,000, so it stays.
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
        // When nothing qualifies it returns 0 without touching state, which is why callers can run
        // it after every change.
        if (toDelete.isEmpty()) return 0
        val deletedIds = (toDelete.map { it.id }).toSet()
        // Cancel alarm untuk tiap agenda yang dihapus (kalau agenda punya reminder sisa)
        appContext?.let { ctx ->
            toDelete.forEach {
                // Alarms are cancelled before the agendas leave the list, because after that their
                // ids are no longer held in memory.
                AgendaReminderScheduler.cancel(ctx, it.id)
            }
        }
        _agendas.value = _agendas.value.filter { it.id !in deletedIds }
        // Room deletes run one id at a time in a single coroutine, after the in-memory list has
        // already been updated.
        database?.let { db ->
            repositoryScope.launch {
                deleteAgendasById(deletedIds, db)
            }
        }
        return toDelete.size
    }

    /**
     * After this, verifyPin returns false for any input, because a blank hash counts as no PIN.
     */
    fun clearAppPin(context: Context) {
        _appPinHash.value = ""
        try {
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit().remove("app_pin").apply()
        } catch (e: Exception) {
        }
    }

    /**
     * Clears data, accounts, filters and profile, but leaves the PIN, API key, theme, accent and
     * notification toggles untouched.
     */
    fun clearLocalCache() {
        resetAllLocalData(emptyState = true)
    }

    /**
     * Works on the timestamp label text, not on createdAt, and the option is upper-cased first.
     * TODAY drops logs labelled Baru saja or Hari ini or containing today's dd/MM. WEEK keeps only
     * labels with Lalu or Bulan, so every log created in this class, all labelled Baru saja, is
     * removed. Any other option clears everything, pending logs included.
     */
    fun clearNotificationLogs(option: String) {
        val today = java.util.Calendar.getInstance()
        val todaySdf = java.text.SimpleDateFormat("dd/MM", java.util.Locale("id", "ID")).format(today.time)
        
        when (option.uppercase()) {
            "TODAY" -> {
                // Trasah log hasil pemberitahuan hari ini (yang berisi waktu "Baru saja", "Hari ini", atau tanggal hari ini)
                val remaining = _notificationLogs.value.filterNot {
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
        // An unknown id returns false with no change. The isApproved flags are not consulted;
        // isIgnored alone decides what is saved.
        val target = _multiIntentCases.value.find { it.id == caseId } ?: return false
        
        // Simpan Keuangan jika belum di-ignore
        if (!target.financialItem.isIgnored) {
            val formattedAccount = DeteksiAkun.dariTeks(target.financialItem.tagOrAccount) ?: akunDefault()
            // The financial part is always recorded as an expense, with tagOrAccount as subtitle
            // and Tagihan when no budget category is set.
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
            // A typeName containing RAPAT maps to Pekerjaan, anything else to Personal.
            val calCategory = if (target.agendaItem.typeName.contains("RAPAT")) "Pekerjaan" else "Personal"
            // 14:00 - 15:00 WIB splits on the dash into start 14:00 and end 15:00 WIB. A text
            // without a dash, such as 09.00 WIB, is kept whole as the start and gets 10:00 WIB as
            // the end.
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
                // Both parts are flagged as ignored after committing, so a second commit of the
                // same case saves nothing yet still returns true.
                item.copy(
                    financialItem = item.financialItem.copy(isIgnored = true),
                    agendaItem = item.agendaItem.copy(isIgnored = true),
                    isApplied = true
                )
            } else item
        }
        return true
    }

    /**
     * Cancels the reminder first and removes the agenda from memory; the Room delete runs later.
     * For an unknown id only the cancel call happens.
     */
    fun deleteAgendaItem(id: String) {
        appContext?.let { AgendaReminderScheduler.cancel(it, id) }
        _agendas.value = _agendas.value.filter { it.id != id }
        database?.let {
            repositoryScope.launch {
                dao(it).deleteAgendaById(id)
            }
        }
    }

    /**
     * The totals are rebuilt from the remaining list rather than reduced by the removed amount, so
     * they stay consistent even when the id is not found.
     */
    fun deleteTransaction(id: String) {
        val removed = _transactions.value.find { it.id == id }
        if (removed != null) {
            // Reverse pengaruh ke saldo rekening
            syncAccountBalanceForTransaction(removed.account, removed.amount, !removed.isExpense)
        }
        _transactions.value = _transactions.value.filter { it.id != id }
        recalculateTotals(_transactions.value)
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
        // Scheduling and the Room update run inside the map lambda for the matching item, before
        // the new list is published. notes replaces reminderNote only when non-null, and
        // recurrence, completion and bill fields are kept from the old item.
        val updated = _agendas.value.map { item ->
            if (item.id == id) {
                val updatedItem = item.copy(
                    title = title,
                    category = category,
                    date = date,
                    timeStart = timeStart,
                    timeEnd = timeEnd,
                    locationOrLink = location,
                    reminderNote = notes ?: item.reminderNote
                )
                appContext?.let { AgendaReminderScheduler.schedule(it, updatedItem) }
                database?.let { db -> repositoryScope.launch { dao(db).updateAgenda(AgendaEntity.fromModel(updatedItem)) } }
                updatedItem
            } else item
        }
        _agendas.value = updated
    }

    /**
     * Only the listed fields change; id, date, time, source and verification are kept. The Room
     * row is written back through insertTransaction with the same id, and the totals are rebuilt
     * from the whole list afterwards.
     */
    fun editTransaction(id: String, title: String, subtitle: String, amount: Long, isExpense: Boolean, account: String, category: String, note: String?) {
        val updated = _transactions.value.map { trx ->
            if (trx.id == id) {
                syncAccountBalanceForTransaction(trx.account, trx.amount, !trx.isExpense)
                val newTrx = trx.copy(title = title, subtitle = subtitle, amount = amount, isExpense = isExpense, account = account, category = category, note = note)
                syncAccountBalanceForTransaction(account, amount, isExpense)
                database?.let { db ->
                    repositoryScope.launch { dao(db).insertTransaction(TransactionEntity.fromModel(newTrx)) }
                }
                newTrx
            } else trx
        }
        _transactions.value = updated
        recalculateTotals(updated)
    }

    /**
     * Creates a log in status MENUNGGU, which saringAutoHapus never prunes, then posts a review
     * notification carrying the count of pending logs, the new one included.
     */
    fun enqueuePending(
        packageName: String,
        appName: String,
        title: String,
        text: String,
        kind: String,
        amount: Long,
        category: String,
        merchant: String,
        account: String,
        date: String = "",
        time: String = ""
    ) {
        val newLog = NotificationLogItem(
            id = "notif-${System.currentTimeMillis()}-${UUID.randomUUID()}",
            packageName = packageName,
            appName = appName,
            title = title,
            text = text,
            timestamp = "Baru saja",
            isAuditedByAi = false,
            auditReason = "Menunggu ditinjau",
            status = "MENUNGGU",
            kind = kind,
            amount = amount,
            category = category,
            merchant = merchant,
            account = account,
            date = date,
            time = time
        )
        updateNotificationLogs(listOf(newLog) + _notificationLogs.value)
        appContext?.let { ctx ->
            val count = _notificationLogs.value.count { it.status == "MENUNGGU" }
            NotificationPermissionHelper.sendPendingReviewNotification(ctx, count)
        }
    }

    /**
     * Only transactions and agendas go into the backup; accounts, logs, chat and preferences are
     * left out. The output is pretty-printed with a two-space indent.
     */
    fun exportJson(): String {
        val payload = BackupPayload(
            exportedAt = System.currentTimeMillis(),
            transactions = _transactions.value,
            agendas = _agendas.value
        )
        return backupAdapter.indent("  ").toJson(payload)
    }

    /**
     * The log is looked up before launching, so an unknown id does nothing; the audit then runs in
     * the background on that snapshot.
     */
    fun forceAuditNotification(logId: String) {
        val log = _notificationLogs.value.find { it.id == logId } ?: return
        repositoryScope.launch {
            forceAuditNotification(log, logId)
        }
    }

    /**
     * The ignore methods only set flags on the matching case and save nothing. For an unknown id
     * the mapped list equals the old one, so the StateFlow emits nothing.
     */
    fun ignoreAgenda(caseId: String) {
        val updated = _multiIntentCases.value.map { c ->
            if (c.id == caseId) {
                c.copy(agendaItem = c.agendaItem.copy(isIgnored = true))
            } else c
        }
        _multiIntentCases.value = updated
    }

    fun ignoreAllInCase(caseId: String) {
        val updated = _multiIntentCases.value.map { c ->
            if (c.id == caseId) {
                c.copy(
                    financialItem = c.financialItem.copy(isIgnored = true),
                    agendaItem = c.agendaItem.copy(isIgnored = true)
                )
            } else c
        }
        _multiIntentCases.value = updated
    }

    fun ignoreFinancial(caseId: String) {
        val updated = _multiIntentCases.value.map { c ->
            if (c.id == caseId) {
                c.copy(financialItem = c.financialItem.copy(isIgnored = true))
            } else c
        }
        _multiIntentCases.value = updated
    }

    /**
     * Marks the log DIABAIKAN. It is then no longer pending, so this same pruning pass, and every
     * later one, can drop it once it is older than the retention window.
     */
    fun ignorePending(logId: String) {
        val updated = _notificationLogs.value.map { log ->
            if (log.id == logId) {
                log.copy(status = "DIABAIKAN", auditReason = "Diabaikan oleh pengguna")
            } else log
        }
        updateNotificationLogs(updated)
    }

    /**
     * Memory is replaced and totals rebuilt before true is returned. The Room delete-then-insert
     * runs later in one coroutine, so its steps stay in order, but a failure there is outside this
     * try and does not change the result. A parse error or null payload returns false with nothing
     * changed. Agenda alarms are neither scheduled nor cancelled here.
     */
    fun importJson(json: String): Boolean {
        return try {
            val payload = backupAdapter.fromJson(json) ?: return false
            _transactions.value = payload.transactions
            _agendas.value = payload.agendas
            recalculateTotals(payload.transactions)
            database?.let { db ->
                repositoryScope.launch {
                    val appDao = dao(db)
                    appDao.deleteAllTransactions()
                    appDao.deleteAllAgendas()
                    appDao.insertTransactions(payload.transactions.map { TransactionEntity.fromModel(it) })
                    appDao.insertAgendas(payload.agendas.map { AgendaEntity.fromModel(it) })
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Zeroes the unread count in memory and in prefs; only saveDigest raises it again.
     */
    fun markAiReportsRead(context: Context) {
        _aiReportUnread.value = 0
        try { prefsOf(context).edit().putInt("ai_report_unread", 0).apply() } catch (_: Exception) { /* abaikan */ }
    }

    fun markInsightChecked() {
        _insights.value = _insights.value.copy(isChecked = true)
    }

    /**
     * AiProxy.init runs on every call, but everything after the null check runs only on the first
     * call, so a later call with another context does not reload preferences.
     */
    fun initDatabase(context: Context) {
        AiProxy.init(context)
        if (database != null) return
        database = AppDatabase.getDatabase(context)
        // The application context is kept rather than the one passed in, so holding it in this
        // long-lived singleton does not keep an activity alive.
        appContext = context.applicationContext
        AnggaranKategori.muat(appContext) // muat anggaran per kategori

        // ---- Muat preferensi & data user tersimpan (synchronous SharedPreferences) ----
        var alreadySeeded = false
        // Stays true only if reading preferences throws before the point where it is set to false
        // below.
        var isDemoEnabled = true
        var aiReportJson: String? = null
        var savedLogsJson: String? = null
        try {
            val prefs = context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
            _userApiKey.value = prefs.getString("gemini_api_key", "") ?: ""
            _accentColor.value = prefs.getString("app_accent_color", "EMERALD") ?: "EMERALD"
            _themeMode.value = prefs.getString("app_theme_mode", "TERANG") ?: "TERANG"
            _userAvatarUri.value = prefs.getString("user_avatar_uri", null)
            _userName.value = prefs.getString("user_name", "") ?: ""
            _userEmail.value = prefs.getString("user_email", "") ?: ""
            _userPhone.value = prefs.getString("user_phone", "") ?: ""
            val isLegacyPurged = prefs.getBoolean("has_purged_legacy_demo_v2", false)
            // A missing key reads as 0, so a fresh install shows a target of 0.
            val savedBudgetTarget = prefs.getLong("monthly_budget_target", 0L)
            // Until has_purged_legacy_demo_v2 is set, a stored target of exactly 5_000_000 is
            // replaced by 0 in memory and in prefs; once the flag is written further down, any
            // stored value is used as it is.
            if (!isLegacyPurged) {
                // Jika belum melewati penghapusan legacy, pastikan kembalikan ke nol jika nilai usang 5jt masih ada
                if (savedBudgetTarget == 5_000_000L) {
                    _monthlyBudgetTarget.value = 0L
                    prefs.edit().putLong("monthly_budget_target", 0L).apply()
                } else {
                    _monthlyBudgetTarget.value = savedBudgetTarget
                }
            } else {
                _monthlyBudgetTarget.value = savedBudgetTarget
            }
            
            // Muat rekening kustom tersimpan dari SharedPreferences
            val savedAccountsJson = prefs.getString("custom_accounts", null)
            // Entries matching the listed ids, names or account-number fragments are dropped, then
            // prefs are rewritten from the filtered list, or the key is removed when the list ends
            // up empty. A malformed array leaves no accounts in memory but the stored text
            // untouched.
            if (!savedAccountsJson.isNullOrBlank()) {
                try {
                    val jsonArray = JSONArray(savedAccountsJson)
                    val list = mutableListOf<AccountItem>()
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        // Missing fields take defaults: id acc-<index>, name Rekening, type BANK,
                        // balance 0 and an empty number.
                        val id = obj.optString("id", "acc-$i")
                        val name = obj.optString("name", "Rekening")
                        val accountNumber = obj.optString("num", "")
                        
                        // Filter akun lama bawaan yang harus dihapus
                        val isDeletedAccountId = id in listOf("acc-1", "acc-2", "acc-3")
                        val isDeletedAccountName = name.contains("BCA Rekening Utama", ignoreCase = true) ||
                                                   name.contains("GoPay / OVO", ignoreCase = true) ||
                                                   name.contains("Livin' Mandiri", ignoreCase = true)
                        val isDeletedAccountNumber = accountNumber.contains("8829") || accountNumber.contains("3102")
                        
                        if (!isDeletedAccountId && !isDeletedAccountName && !isDeletedAccountNumber) {
                            list.add(
                                AccountItem(
                                    id = id,
                                    name = name,
                                    type = obj.optString("type", "BANK"),
                                    balance = obj.optLong("balance", 0L),
                                    accountNumber = accountNumber
                                )
                            )
                        }
                    }
                    _accounts.value = list
                    
                    // Langsung sinkronkan kembali SharedPreferences agar sampah terbersihkan selamanya
                    if (list.isEmpty()) {
                        prefs.edit().remove("custom_accounts").apply()
                    } else {
                        saveAccountsToPrefs(context)
                    }
                } catch (e: Exception) {
                    // JSON cacat: kosongkan daftar rekening
                    _accounts.value = emptyList()
                }
            }

            // Tandai penghapusan masif legacy no-permission agar tidak pernah terulang hantu 5jt
            if (!isLegacyPurged) {
                prefs.edit().putBoolean("has_purged_legacy_demo_v2", true).apply()
            }

            // apakah data demo lama pernah di-seed ke DB
            alreadySeeded = prefs.getBoolean("has_seeded_demo_v1", false)
            // Set unconditionally, so once preferences load, the later steps always take the
            // non-demo path.
            isDemoEnabled = false

            // Each key of the stored JSON object is a package name; a missing label falls back to
            // the key itself.
            val blokirAppRaw = prefs.getString("blokir_app", "{}") ?: "{}"
            val blokirAppJson = JSONObject(blokirAppRaw)
            val blokirAppMap = mutableMapOf<String, String>()
            blokirAppJson.keys().forEach { blokirAppMap[it] = blokirAppJson.optString(it, it) }
            _blockedApps.value = blokirAppMap

            _blockedKeywords.value = (prefs.getString("blokir_kata", "") ?: "")
                .split("\n").map { it.trim() }.filter { it.isNotBlank() }
            aiReportJson = prefs.getString("ai_digest", null)
            _aiReportUnread.value = prefs.getInt("ai_report_unread", 0)
            _digestIntervalHours.value = prefs.getInt("digest_interval_hours", 0)
            _billReminder.value = prefs.getBoolean("bill_reminder", true)
            _agendaReminder.value = prefs.getBoolean("agenda_reminder", true)
            // Auto-hapus agenda selesai 24 jam: default ON
            _autoDeleteCompletedAgenda.value = prefs.getBoolean("auto_delete_completed_agenda_24h", true)
            _biometricLock.value = prefs.getBoolean("biometric_lock", true)
            // Hash PIN kunci-tampilkan
            _appPinHash.value = prefs.getString("app_pin", "") ?: ""
            _isBalanceHidden.value = prefs.getBoolean("balance_hidden", false)
            savedLogsJson = prefs.getString("notif_logs", null)
            _autoHapusLogHari.value = prefs.getInt("log_auto_hapus_hari", 7)
        } catch (e: Exception) { /* abaikan */ }
        // Runs even when the preference block threw, using whatever isDemoEnabled held at that
        // point.
        _demoEnabled.value = isDemoEnabled

        // Jika bukan mode demo, kosongkan tampilan logs dan AI summary agar lebih bersih
        if (!isDemoEnabled) {
            // Runs before the saved logs and the saved digest are loaded below, so those still
            // replace the emptied list and the placeholder insight.
            updateNotificationLogs(emptyList())
            _insights.value = AiInsightItem(
                id = "ins-empty", title = "Belum ada informasi baru",
                bulletPoints = listOf(Pair("Mode data demo nonaktif", "(Lokal)")),
                timestamp = "Baru saja", isChecked = true
            )
        }

        // timpa ringkasan AI statis bawaan dengan ringkasan AutoNotif tersimpan
        if (!aiReportJson.isNullOrBlank()) {
            try {
                // The digest JSON holds a title plus bullets of t and s, the same shape that
                // saveDigest and refreshAiInsight write.
                val digestJson = JSONObject(aiReportJson)
                val bullets = mutableListOf<Pair<String, String>>()
                val arr = digestJson.optJSONArray("bullets")
                if (arr != null) for (i in 0 until arr.length()) {
                    val bulletJson = arr.getJSONObject(i)
                    bullets.add(Pair(bulletJson.optString("t"), bulletJson.optString("s")))
                }
                _insights.value = AiInsightItem(
                    id = "ai-digest",
                    title = digestJson.optString("title", "Ringkasan AturAI"),
                    bulletPoints = bullets,
                    timestamp = "Terakhir",
                    isChecked = false
                )
            } catch (_: Exception) { /* abaikan */ }
        }
        if (!savedLogsJson.isNullOrBlank()) {
            try {
                // Saved logs pass through updateNotificationLogs, so entries older than the
                // retention window are dropped at load.
                notifLogsAdapter.fromJson(savedLogsJson)?.let { updateNotificationLogs(it) }
            } catch (_: Exception) { /* abaikan */ }
        }

        // ---- Simpan otomatis riwayat notifikasi setiap kali berubah (bertahan selamanya) ----
        repositoryScope.launch {
            // Collection starts after the saved logs are in place, so the first value the
            // collector sees is the loaded list, not the earlier empty one.
            notificationLogs.collect(SimpanNotifLogsCollector(this@AppDataRepository))
        }

        // ---- Seed Database ----
        repositoryScope.launch {
            // 1. Hapus paksa SMUA data demo/dummy dari SQLite agar tidak ada lagi sisa transaksi demo
            if (alreadySeeded) {
                // When the seed flag was set, every stored transaction is deleted and the flag
                // cleared, so this wipe runs once each time the flag is set, for example by
                // setDemoData.
                database?.appDao()?.deleteAllTransactions()
                
                try {
                    prefsOf(context).edit().putBoolean("has_seeded_demo_v1", false).apply()
                } catch (_: Exception) { }
            }

            // 2. Matikan mode demo
            _demoEnabled.value = false

            // 3. Muat transaksi, agenda & chat tersimpan. Mode rilis dihitung sudah di-seed, jadi
            // penanda seed tidak ditulis ulang dan penghapusan di langkah 1 hanya terjadi sekali.
            database?.let { seedAndLoadDatabase(it, alreadySeeded || !isDemoEnabled, isDemoEnabled, context) }
        }
    }

    /**
     * The package match is exact; keywords match as case-insensitive substrings, so the keyword
     * promo blocks the text FLASH PROMO. With no keywords and an unknown package the result is
     * false.
     */
    fun isBlocked(packageName: String, text: String): Boolean {
        if (packageName in _blockedApps.value.keys) return true
        val lower = text.lowercase()
        return _blockedKeywords.value.any { lower.contains(it.lowercase()) }
    }

    /**
     * Transactions that name the account are kept; only the account list and prefs change.
     */
    fun removeAccount(context: Context, accountId: String) {
        _accounts.value = _accounts.value.filter { it.id != accountId }
        saveAccountsToPrefs(context)
    }

    /**
     * Removal is case-insensitive but the word is not trimmed, so PROMO removes promo while promo
     * surrounded by spaces removes nothing.
     */
    fun removeBlockedKeyword(context: Context, word: String) {
        _blockedKeywords.value = _blockedKeywords.value.filter { !it.equals(word, ignoreCase = true) }
        simpanBlokirKata(context)
    }

    /**
     * For the matching agenda it marks it completed and paid with completedAt set to now, cancels
     * its reminder and records an expense on akunDefault, all inside the map before the list is
     * published. A null billAmount uses 350000.
     */
    fun payBill(agendaId: String) {
        val currentList = _agendas.value
        val updatedList = currentList.map { a ->
            if (a.id == agendaId) {
                val nominal = a.billAmount ?: 350000L
                val paidAgenda = a.copy(isCompleted = true, isBillPaid = true, completedAt = System.currentTimeMillis())
                appContext?.let { AgendaReminderScheduler.cancel(it, paidAgenda.id) }
                addTransaction(
                    title = "Pembayaran ${a.title}",
                    subtitle = "Tagihan Agenda • ${a.category}",
                    amount = nominal,
                    isExpense = true,
                    account = akunDefault(),
                    category = "Tagihan & Utilitas",
                    inputSource = TransactionSource.MANUAL,
                    sourceBadgeText = "Agenda • Auto-Sync"
                )
                database?.let { db ->
                    repositoryScope.launch { dao(db).updateAgenda(AgendaEntity.fromModel(paidAgenda)) }
                }
                paidAgenda
            } else {
                a
            }
        }
        _agendas.value = updatedList
        // This cleanup does not remove the bill just paid, because its completedAt is now and
        // deletion needs 24 hours.
        cleanupCompletedAgendas()
    }

    /** Waktu akhir agenda dalam milidetik; tanpa jam yang terbaca dipakai 23:59:59 hari itu. */
    fun parseAgendaEndTimeMillis(dateStr: String, timeEndStr: String): Long? {
        // An unparseable date returns null. The first H:mm or H.mm in the text wins, so 09.30 WIB
        // gives 09:30:00.000 and a range such as 14:00 - 15:00 gives 14:00. Without a time the day
        // ends at 23:59:59.
        val calendar = AgendaReminderScheduler.parseDate(dateStr) ?: return null
        // Jam akhir berbentuk "HH:mm" atau "HH.mm"
        val match = Regex("(\\d{1,2})[:.](\\d{2})").find(timeEndStr.trim())
        if (match != null) {
            val hour = match.groupValues[1].toIntOrNull() ?: 23
            val minute = match.groupValues[2].toIntOrNull() ?: 59
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 59)
        }
        return calendar.timeInMillis
    }

    /**
     * After the first call this returns at once until resetAllLocalData(false) clears the flag;
     * the flag is set before the transaction is added.
     */
    fun payUpcomingIndiHome() {
        if (_upcomingBillPaid.value) return
        _upcomingBillPaid.value = true
        addTransaction(
            title = "IndiHome Fiber 50 Mbps",
            subtitle = "Utilitas Rumah",
            amount = 350000L,
            isExpense = true,
            account = akunDefault(),
            category = "Tagihan",
            inputSource = TransactionSource.MANUAL,
            sourceBadgeText = "Manual • Pembayaran Tagihan"
        )
    }

    /** Generate ringkasan/insight keuangan+agenda pakai Gemini dan simpan sebagai insight terbaru. */
    suspend fun refreshAiInsight(): Boolean {
        // Returns false when the service gives no text or anything throws, leaving the current
        // insight as it was.
        return try {
            val aiContext = buildAiContext()
            val prompt = "Berdasarkan DATA pengguna berikut, buat ringkasan keuangan & agenda singkat. " +
                    "Keluarkan HANYA JSON tanpa markdown: {\"title\":\"\",\"points\":[{\"text\":\"\",\"tag\":\"\"}]}. " +
                    "title = 1 kalimat insight utama. points = 2 sampai 4 butir temuan penting; text ringkas, " +
                    "tag = label sumber singkat (mis. Keuangan, Anggaran, Agenda, Tagihan). Jangan mengarang angka; pakai DATA.\n\nDATA:\n$aiContext"
            val raw = GeminiApiService.getInstance().generateText(prompt) ?: return false
            // Markdown code fences are stripped before parsing, since the reply may wrap the JSON
            // in them.
            val cleaned = raw.replace("```json", "").replace("```", "").trim()
            val obj = JSONObject(cleaned)
            val title = obj.optString("title", "Ringkasan AI")
            val points = mutableListOf<Pair<String, String>>()
            val arr = obj.optJSONArray("points")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val pointJson = arr.optJSONObject(i) ?: continue
                    val text = pointJson.optString("text", "")
                    // Each point becomes a pair of its text and its tag in parentheses: text Kas
                    // menipis with tag Anggaran gives Kas menipis and (Anggaran). Entries that are
                    // not objects and points with blank text are skipped.
                    if (text.isNotBlank()) points.add(Pair(text, "(" + pointJson.optString("tag", "AI") + ")"))
                }
            }
            // With no usable point the title becomes the single bullet, so the insight never has
            // an empty list.
            if (points.isEmpty()) points.add(Pair(title, "(AI)"))
            val item = AiInsightItem(
                id = "ins-" + System.currentTimeMillis() + "-" + UUID.randomUUID(),
                title = title, bulletPoints = points, timestamp = "Baru saja", isChecked = false
            )
            // Unlike saveDigest, this path does not raise the unread count.
            _insights.value = item
            // Simpan juga ke digest di prefs ("ai_digest").
            try {
                // Uses appContext, so before initDatabase the insight is shown but not saved as
                // the digest.
                appContext?.let {
                    val digestJson = JSONObject().put("title", title)
                    val bulletsJson = JSONArray()
                    for (point in points) bulletsJson.put(JSONObject().put("t", point.first).put("s", point.second))
                    digestJson.put("bullets", bulletsJson)
                    prefsOf(it).edit().putString("ai_digest", digestJson.toString()).apply()
                }
            } catch (_: Exception) {}
            true
        } catch (e: Exception) {
            false
        }
    }

    // ==========================================
    // 10. RESET DATA LOKAL (DEMO / KOSONGKAN)
    // ==========================================
    fun resetAllLocalData(emptyState: Boolean) {
        // Agenda lama hilang dari daftar, jadi alarm pengingatnya ikut dibatalkan.
        appContext?.let { ctx -> _agendas.value.forEach { AgendaReminderScheduler.cancel(ctx, it.id) } }
        // emptyState true clears data, accounts, filters, profile and the avatar file. false
        // clears data, accounts and filters, keeps the profile, writes the budget as 0 and makes
        // the fixed bill payable again. The PIN, API key, theme and notification toggles survive
        // both.
        if (emptyState) {
            _transactions.value = emptyList()
            _income.value = 0L
            _expense.value = 0L
            _balance.value = 0L
            _agendas.value = emptyList()
            _chatMessages.value = emptyList()
            _upcomingBillPaid.value = true
            // This goes through updateNotificationLogs, so pending logs are cleared too.
            updateNotificationLogs(emptyList())
            _accounts.value = emptyList()

            // Reset custom budget-specific items when clearing local
            _monthlyBudgetTarget.value = 0L
            _blockedApps.value = emptyMap()
            _blockedKeywords.value = emptyList()

            // Reset Profil ke default kosong
            _userName.value = ""
            _userEmail.value = ""
            _userPhone.value = ""
            _userAvatarUri.value = null

            appContext?.let { ctx ->
                // Hapus juga anggaran per-kategori (di tempat terpisah)
                AnggaranKategori.clearAll(ctx)
                // Hapus file foto profil di internal storage
                try { File(ctx.filesDir, "user_profile_avatar.jpg").delete() } catch (_: Exception) {}
                // Hapus data profil & pengaturan yang tersimpan di prefs
                try {
                    // Removes the keys that initDatabase reads for profile, accounts, budget and
                    // filters, so a restart finds their defaults.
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
                    // Room is cleared after memory is already empty; until this coroutine
                    // finishes, a restart can still load the old rows.
                    val dao = this@AppDataRepository.dao(db)
                    dao.deleteAllTransactions()
                    dao.deleteAllAgendas()
                    dao.deleteAllChatMessages()
                }
            }
        } else {
            // Reset ke Demo Initial / Data Global
            _transactions.value = initialTransactions
            // The initial lists are empty, so this branch also ends with no transactions, agendas
            // or chat; what differs from the other branch is the insight text, the bill flag and
            // the kept profile.
            recalculateTotals(initialTransactions)
            _agendas.value = initialAgendas
            _chatMessages.value = initialChatMessages
            _upcomingBillPaid.value = false
            updateNotificationLogs(initialNotificationLogs)
            
            // Reset custom budget-specific items to original demo (empty/0 default)
            _monthlyBudgetTarget.value = 0L
            _blockedApps.value = emptyMap()
            _blockedKeywords.value = emptyList()
            _accounts.value = emptyList()

            appContext?.let { ctx ->
                AnggaranKategori.clearAll(ctx)
                try {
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
                    dao.deleteAllTransactions()
                    dao.deleteAllAgendas()
                    dao.deleteAllChatMessages()
                    // Delete then insert in one coroutine keeps the steps in order; the inserts
                    // receive the empty initial lists.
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
        // Clears the warning and sets a fixed simulation note; no budget or transaction is
        // changed.
        val updated = _multiIntentCases.value.map { case ->
            if (case.id == caseId) {
                val newItem = case.financialItem.copy(
                    budgetWarning = null,
                    simulationNote = "Anggaran dialihkan ke Pos Cadangan (Aman)."
                )
                case.copy(financialItem = newItem)
            } else case
        }
        _multiIntentCases.value = updated
    }

    /**
     * Stores newTime as given. commitMultiIntentCase later splits it on a dash, so a value like
     * 10:30 - 11:30 keeps its end time, while a single time gets the 10:00 WIB end.
     */
    fun resolveScheduleConflict(caseId: String, newTime: String) {
        val updated = _multiIntentCases.value.map { case ->
            if (case.id == caseId) {
                val newAgenda = case.agendaItem.copy(
                    timeText = newTime,
                    conflictWarning = null,
                    safeStatusText = "Jadwal digeser ke $newTime (Tidak Ada Bentrok)"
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
        // Uses the passed context for prefs, so it persists even before initDatabase. The digest
        // is written in the t/s shape that initDatabase reads back, and the unread count rises by
        // one per call.
        _insights.value = AiInsightItem(
            "ai-digest-${System.currentTimeMillis()}-${UUID.randomUUID()}",
            title,
            bullets,
            "Baru saja",
            false
        )
        // Simpan ke prefs
        try {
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
        try {
            prefsOf(context).edit().putInt("ai_report_unread", _aiReportUnread.value).apply()
        } catch (_: Exception) {}
    }

    // ==========================================
    // 13. INTEGRASI CHAT AI ASISTEN
    // ==========================================
    fun sendChatMessage(userText: String) {
        // The user message is shown and saved first, and the reply request gets the snapshot that
        // already includes it.
        val userMsg = ChatMessage(
            "msg-${System.currentTimeMillis()}-${UUID.randomUUID()}",
            true,
            userText,
            "Sekarang"
        )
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
            // Runs in a separate coroutine from the user-message insert, so the two Room writes
            // are not ordered relative to each other.
            sendChatMessageBody(userText, updated)
        }
    }

    // ==========================================
    // 14. FUNCTIONS UNTUK MENGUBAH ACCENT COLOR
    // ==========================================
    fun setAccentColor(colorKey: String, context: Context?) {
        // A null context changes memory only; the key is not checked against any list of colors.
        _accentColor.value = colorKey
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
        // The new hash replaces any previous one, and verifyPin compares against this value.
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
        // Re-running updateNotificationLogs on the current list applies the new window at once;
        // shortening it drops older non-pending logs immediately.
        _autoHapusLogHari.value = hari
        try {
            prefsOf(context).edit().putInt("log_auto_hapus_hari", hari).apply()
        } catch (_: Exception) {}
        // Terapkan ulang pengaturan baru ke log yang ada
        updateNotificationLogs(_notificationLogs.value)
    }

    fun setDemoData(context: android.content.Context, enabled: Boolean) {
        // Sets has_seeded_demo_v1, which makes the next initDatabase delete all stored
        // transactions and clear the flag. It then resets data, and enabled false clears
        // everything.
        _demoEnabled.value = enabled
        try {
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("demo_enabled", enabled)
                .putBoolean("has_seeded_demo_v1", true)
                .apply()
        } catch (_: Exception) {}
        resetAllLocalData(emptyState = !enabled)
    }

    fun setDigestInterval(context: Context, hours: Int) {
        _digestIntervalHours.value = hours
        try {
            prefsOf(context).edit().putInt("digest_interval_hours", hours).apply()
        } catch (_: Exception) {}
    }

    fun simulateIncomingNotification(sampleIndex: Int) {
        repositoryScope.launch {
            simulateIncomingNotificationBody(sampleIndex)
        }
    }

    fun toggleBalanceVisibility() {
        // Persists through simpanBool, so before initDatabase the new visibility lives in memory
        // only.
        _isBalanceHidden.value = !_isBalanceHidden.value
        simpanBool("balance_hidden", _isBalanceHidden.value)
    }

    fun setThemeMode(mode: String, context: Context?) {
        _themeMode.value = mode
        context?.let {
            try {
                it.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit().putString("app_theme_mode", mode).apply()
            } catch (_: Exception) {}
        }
    }

    /**
     * No range check is made; the target is stored as given, including zero or negative values.
     */
    fun updateMonthlyBudget(context: Context, targetAmount: Long) {
        _monthlyBudgetTarget.value = targetAmount
        try {
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit().putLong("monthly_budget_target", targetAmount).apply()
        } catch (_: Exception) {}
    }

    fun toggleBillReminder() {
        _billReminder.value = !_billReminder.value
        simpanBool("bill_reminder", _billReminder.value)
    }

    fun toggleAgendaReminder() {
        _agendaReminder.value = !_agendaReminder.value
        simpanBool("agenda_reminder", _agendaReminder.value)
    }

    fun toggleAutoDeleteCompletedAgenda() {
        _autoDeleteCompletedAgenda.value = !_autoDeleteCompletedAgenda.value
        simpanBool("auto_delete_completed_agenda_24h", _autoDeleteCompletedAgenda.value)
        // Clean up right away when turned on.
        if (_autoDeleteCompletedAgenda.value) cleanupCompletedAgendas()
    }

    fun toggleBiometric() {
        _biometricLock.value = !_biometricLock.value
        simpanBool("biometric_lock", _biometricLock.value)
    }

    /**
     * Removing a key that is not there yields an equal map, so nothing is emitted; logs removed by
     * blockApp stay gone.
     */
    fun unblockApp(context: Context, packageName: String) {
        _blockedApps.value = _blockedApps.value - packageName
        simpanBlokirApp(context)
    }

    fun syncDrive() {
        _lastDriveSync.value = "Baru saja sinkron"
    }

    fun updateApiKey(context: Context, newKey: String) {
        val trimmed = newKey.trim()
        _userApiKey.value = trimmed
        try {
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
                .edit().putString("gemini_api_key", trimmed).apply()
        } catch (_: Exception) {}
    }

    /**
     * The copy runs in the background on Dispatchers.IO; userAvatarUri changes only after the copy
     * completes or fails.
     */
    fun updateUserAvatar(context: Context, sourceUri: Uri) {
        repositoryScope.launch(Dispatchers.IO) {
            updateAvatarFile(context, sourceUri)
        }
    }

    /**
     * The values are trimmed before storing, whereas updateUserPhone stores the phone exactly as
     * given.
     */
    fun updateProfile(context: Context, name: String, email: String, phone: String) {
        _userName.value = name.trim()
        _userEmail.value = email.trim()
        _userPhone.value = phone.trim()
        try {
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit()
                .putString("user_name", _userName.value)
                .putString("user_email", _userEmail.value)
                .putString("user_phone", _userPhone.value)
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Completing stamps completedAt and cancels the reminder; reopening clears completedAt and
     * schedules the reminder again. The cleanup that follows cannot remove an agenda just
     * completed, because its completedAt is now.
     */
    fun toggleAgendaCompletion(agendaId: String) {
        _agendas.value = _agendas.value.map { item ->
            if (item.id == agendaId) {
                val setCompleted = !item.isCompleted
                val updated = item.copy(
                    isCompleted = setCompleted,
                    completedAt = if (setCompleted) System.currentTimeMillis() else null
                )
                appContext?.let { ctx ->
                    if (updated.isCompleted) {
                        AgendaReminderScheduler.cancel(ctx, updated.id)
                    } else {
                        AgendaReminderScheduler.schedule(ctx, updated)
                    }
                }
                database?.let { db ->
                    repositoryScope.launch {
                        dao(db).updateAgenda(AgendaEntity.fromModel(updated))
                    }
                }
                updated
            } else {
                item
            }
        }
        cleanupCompletedAgendas()
    }

    fun updateInsight(title: String, bulletPoints: List<Pair<String, String>>) {
        val randomId = "ins-${System.currentTimeMillis()}-${UUID.randomUUID()}"
        _insights.value = AiInsightItem(
            id = randomId,
            title = title,
            bulletPoints = bulletPoints,
            timestamp = "Baru saja",
            isChecked = false
        )
    }

    /**
     * Returns false when no PIN is set, so comparing against an empty hash can never succeed.
     */
    fun verifyPin(pin: String): Boolean {
        if (_appPinHash.value.isBlank()) return false
        return sha256(pin) == _appPinHash.value
    }

    fun updateUserPhone(context: Context, phoneStr: String) {
        _userPhone.value = phoneStr
        try {
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit().putString("user_phone", phoneStr).apply()
        } catch (_: Exception) {}
    }

    /**
     * Flips isApproved only; commitMultiIntentCase does not read this flag.
     */
    fun toggleApproveAgenda(caseId: String) {
        _multiIntentCases.value = _multiIntentCases.value.map { caseItem ->
            if (caseItem.id == caseId) {
                val updatedAgenda = caseItem.agendaItem.copy(isApproved = !caseItem.agendaItem.isApproved)
                caseItem.copy(agendaItem = updatedAgenda)
            } else caseItem
        }
    }

    fun toggleApproveFinancial(caseId: String) {
        _multiIntentCases.value = _multiIntentCases.value.map { caseItem ->
            if (caseItem.id == caseId) {
                val updatedFin = caseItem.financialItem.copy(isApproved = !caseItem.financialItem.isApproved)
                caseItem.copy(financialItem = updatedFin)
            } else caseItem
        }
    }

    private suspend fun forceAuditNotification(log: NotificationLogItem, logId: String) {
        // The parsed result is recorded as a transaction without review. The log gets
        // isAuditedByAi and a reason but keeps its status, so a pending log stays MENUNGGU.
        val parsed = GeminiApiService.getInstance().parseNotificationText(log.appName, log.text, log.packageName)

        // 1. Save to transactions ledger
        addTransaction(
            title = parsed.merchant,
            subtitle = "${parsed.sourceName} • Audit Manual AI",
            amount = parsed.amount,
            isExpense = parsed.isExpense,
            account = parsed.account,
            category = parsed.category,
            inputSource = TransactionSource.AI_NOTIF,
            sourceBadgeText = "AI Notif • Manual Audit",
            note = log.text
        )

        // 2. Update Notification Log record status
        val updatedLogs = _notificationLogs.value.map {
            if (it.id == logId) {
                it.copy(
                    isAuditedByAi = true,
                    auditReason = "Tercatat di Keuangan: ${parsed.category} (${AppDataRepository.formatRupiah(parsed.amount)})"
                )
            } else it
        }
        updateNotificationLogs(updatedLogs)
    }

    private suspend fun sendChatMessageBody(
        userText: String,
        currentMsgs: List<ChatMessage>
    ) {
        // currentMsgs is the history up to and including the user's message.
        val replyText = GeminiApiService.getInstance().generateChatReply(userText, currentMsgs)
        val newBotMsg = ChatMessage(
            id = "msg-${System.currentTimeMillis()}-${UUID.randomUUID()}",
            isUser = false,
            text = replyText,
            timestamp = "Sekarang"
        )

        // Appends to the latest list rather than to currentMsgs, so messages added while waiting
        // are kept; the bot message is stored in Room only after it is shown.
        _chatMessages.value = _chatMessages.value + newBotMsg
        database?.appDao()?.insertChatMessage(ChatMessageEntity.fromModel(newBotMsg))
    }

    private suspend fun simulateIncomingNotificationBody(sampleIndex: Int) {
        // The sample index wraps modulo the five samples, so 7 picks the third. Checks run in
        // order: promo words first, then appointment words, then money words, and only money
        // notifications reach the AI parser.
        val samples = listOf(
            Triple("com.bca.mobile", "BCA Mobile", "Transfer Berhasil ke QRIS Kopi Kenangan sebesar Rp38.000 via Mobile Banking BCA"),
            Triple("id.bmri.livin", "Livin' Mandiri", "Pembayaran QRIS Rp85.000 di SPBU Pertamina Senayan Sukses. Saldo terpotong."),
            Triple("com.gojek.app", "GoPay", "Kamu telah membayar Rp25.000 di Indomaret. Cashback GoPay Coins Rp2.500!"),
            Triple("com.tokopedia.tkpd", "Tokopedia", "Flash Sale Promo Baju Pria Diskon 50% Hari Ini! Cek Sekarang."),
            Triple("com.whatsapp", "WhatsApp", "Pengingat Jadwal: Konsultasi Gigi drg. Rina besok jam 14.00 di Klinik Senyum Indah")
        )
        val (pkg, app, text) = samples[sampleIndex % samples.size]

        // Filter Performance: Abaikan notifikasi iklan/promo
        val lowerText = text.lowercase()
        // Matching happens after lowercasing, so the fourth sample hits promo and is only logged
        // as skipped.
        if (lowerText.contains("promo") || lowerText.contains("diskon") || lowerText.contains("flash sale")) {
            addNotificationLog(pkg, app, "Promo $app", text, false, "Dilewati: Iklan / Promo")
            return
        }

        // Filter appointments/reminders: masukkan ke antrean sebagai AGENDA
        if (lowerText.contains("jadwal") || lowerText.contains("konsultasi") || lowerText.contains("rapat") || lowerText.contains("meeting")) {
            enqueuePending(
                packageName = pkg,
                appName = app,
                title = "Agenda dari Notifikasi",
                text = text,
                kind = "AGENDA",
                amount = 0L,
                category = "Kerja",
                merchant = app,
                account = ""
            )
            return
        }

        // Filter prioritas finansial
        val isFinancial = lowerText.contains("rp") || lowerText.contains("qris") || lowerText.contains("transfer") || lowerText.contains("bayar")
        // rp is matched as a substring anywhere, so text containing Rp25.000 counts as financial.
        if (!isFinancial) {
            addNotificationLog(pkg, app, "Notifikasi Non-Finansial", text, false, "Dilewati: Non-Finansial")
            return
        }

        // Parsing teks AI
        val analysis = GeminiApiService.getInstance().parseNotificationText(app, text, pkg)
        // The parsed result is queued for review rather than recorded, and its kind follows
        // isExpense.
        enqueuePending(
            packageName = pkg,
            appName = app,
            title = analysis.merchant,
            text = text,
            kind = if (analysis.isExpense) "PENGELUARAN" else "PEMASUKAN",
            amount = analysis.amount,
            category = analysis.category,
            merchant = analysis.merchant,
            account = analysis.account
        )
    }

    /**
     * Overwrites the same file on every call; read returns -1 at the end of the stream, which ends
     * the loop that copies in 8 KiB chunks.
     */
    private fun updateAvatarFile(context: Context, sourceUri: Uri) {
        try {
            val destFile = File(context.filesDir, "user_profile_avatar.jpg")
            context.contentResolver.openInputStream(sourceUri)?.use { inputStream ->
                FileOutputStream(destFile).use { outputStream ->
                    val buffer = ByteArray(8 * 1024)
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } >= 0) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                }
            }
            // If it's successful, set the avatar to the locally copied path in internal storage
            val newPath = destFile.absolutePath
            // resetAllLocalData deletes this same file name, so the two names must stay in step.
            _userAvatarUri.value = newPath
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("user_avatar_uri", newPath)
                .apply()
        } catch (e: Exception) {
            // Fallback to the raw uri if copy fails
            val uriString = sourceUri.toString()
            // On any failure the source URI string is stored instead, so showing the avatar then
            // depends on that URI staying readable.
            _userAvatarUri.value = uriString
            try {
                context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("user_avatar_uri", uriString)
                    .apply()
            } catch (ignored: Exception) {}
        }
    }

    /**
     * Inisialisasi Seed & Loading Database Room Asli
     */
    private suspend fun seedAndLoadDatabase(db: AppDatabase, hasSeeded: Boolean, isDemo: Boolean, context: Context) {
        // hasSeeded, or demo mode being off, counts as already seeded, which stops the initial
        // lists from being inserted.
        val dao = db.appDao()

        // --- Initialize Transactions ---
        val txList = dao.getAllTransactions().first()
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
                    // Rows with amount 0 get an amount extracted from their note, voice transcript
                    // and subtitle joined by spaces. Rows where extraction finds nothing positive,
                    // and all rows with a non-zero amount, stay out of the repaired list and are
                    // left as stored.
                    val combinedText = listOf(entity.note, entity.voiceTranscript, entity.subtitle).joinToString(" ")
                    val extractedAmt = GeminiApiService.getInstance().extractAmountFromText(combinedText)
                    if (extractedAmt > 0) {
                        // Kategorisasi cerdas
                        var cat = entity.category
                        // A repaired income row still labelled Belanja is moved to Pemasukan;
                        // expenses keep their category.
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
                // Repaired rows replace their originals by id while keeping order. Example: stored
                // A with amount 0 and B with 500, with A repaired to 1200, gives A 1200 then B
                // 500.
                val fixedMap = fixedList.associateBy { it.id }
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
        // Agendas are published before the cleanup that follows, so the cleanup judges the stored
        // rows rather than the empty startup list.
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
        // Chat history is loaded as stored, oldest first as appended, unless the seeding branch
        // applies.
        if (chatList.isEmpty() && !isSeeded) {
            dao.insertChatMessages(initialChatMessages.map { ChatMessageEntity.fromModel(it) })
            _chatMessages.value = initialChatMessages
        } else {
            // Load actual data list
            _chatMessages.value = chatList.map { it.toModel() }
        }

        // --- Mark Seeded ---
        if (!hasSeeded) {
            // Runs only when the caller passed hasSeeded false; initDatabase passes true whenever
            // demo mode is off.
            try {
                context.getSharedPreferences("aturai_prefs", android.content.Context.MODE_PRIVATE).edit()
                    .putBoolean("has_seeded_demo_v1", true)
                    .apply()
            } catch (e: Exception) {}
        }

        // --- Reschedule agenda reminders upon loading database ---
        com.example.data.AgendaReminderScheduler.rescheduleAll(context)
    }

    /**
     * Deletes one row per id in turn within the calling coroutine; an empty set does nothing.
     */
    private suspend fun deleteAgendasById(idsToDelete: Set<String>, db: AppDatabase) {
        idsToDelete.forEach { dao(db).deleteAgendaById(it) }
    }

}
