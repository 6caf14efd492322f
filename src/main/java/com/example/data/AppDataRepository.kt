package com.example.data

import com.example.data.db.AppDao
import com.example.data.db.AppDatabase
import com.example.model.AccountItem
import com.example.model.AgendaItem
import com.example.model.AiInsightItem
import com.example.model.BackupPayload
import com.example.model.ChatMessage
import com.example.model.ExtractedAgendaItem
import com.example.model.ExtractedFinancialItem
import com.example.model.MultiIntentCase
import com.example.model.NotificationLogItem
import com.example.model.TransactionItem
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Single source of truth — Uses StateFlow for realtime reactive data flow.
 */
class AppDataRepository {

    private var appContext: android.content.Context? = null
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException. Only this
     * class can assign it.
     */
    lateinit var database: com.example.data.db.AppDatabase
        private set

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, including the
     * eager stateIn collectors below.
     */
    private val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _balance = MutableStateFlow(0L)
    val balance: StateFlow<Long> = _balance.asStateFlow()

    private val _isBalanceHidden = MutableStateFlow(false)
    val isBalanceHidden: StateFlow<Boolean> = _isBalanceHidden.asStateFlow()

    private val _income = MutableStateFlow(0L)
    val income: StateFlow<Long> = _income.asStateFlow()

    private val _expense = MutableStateFlow(0L)
    val expense: StateFlow<Long> = _expense.asStateFlow()

    /**
     * Accounts start empty until loaded.
     */
    private val initialAccounts = emptyList<AccountItem>()
    private val _accounts = MutableStateFlow(initialAccounts)
    val accounts: StateFlow<List<AccountItem>> = _accounts.asStateFlow()

    // ==========================
    // Profile: name / email / phone
    // ==========================
    private val _userName = MutableStateFlow("")
    val userName: StateFlow<String> = _userName.asStateFlow()

    private val _userEmail = MutableStateFlow("")
    val userEmail: StateFlow<String> = _userEmail.asStateFlow()

    private val _userPhone = MutableStateFlow("")
    val userPhone: StateFlow<String> = _userPhone.asStateFlow()

    private val _monthlyBudgetTarget = MutableStateFlow(0L)
    val monthlyBudgetTarget: StateFlow<Long> = _monthlyBudgetTarget.asStateFlow()

    // ==========================
    // Theme & Color preferences
    // ==========================
    // "TERANG" (default)
    private val _themeMode = MutableStateFlow("TERANG")
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    // Nama accent color (default EMERALD)
    private val _accentColor = MutableStateFlow("EMERALD")
    val accentColor: StateFlow<String> = _accentColor.asStateFlow()

    // ==========================
    // Profile avatar URI
    // ==========================
    private val _userAvatarUri = MutableStateFlow<String?>(null)
    val userAvatarUri: StateFlow<String?> = _userAvatarUri.asStateFlow()

    // ==========================
    // Notification Settings
    // ==========================
    private val _billReminder = MutableStateFlow(true)
    val billReminder: StateFlow<Boolean> = _billReminder.asStateFlow()

    private val _agendaReminder = MutableStateFlow(true)
    val agendaReminder: StateFlow<Boolean> = _agendaReminder.asStateFlow()

    // ==========================
    // Hapus Otomatis Agenda Selesai (enabled by default)
    // ==========================
    private val _autoDeleteCompletedAgenda = MutableStateFlow(true)
    val autoDeleteCompletedAgenda: StateFlow<Boolean> = _autoDeleteCompletedAgenda.asStateFlow()

    // ==========================
    // Security Settings
    // ==========================
    private val _biometricLock = MutableStateFlow(true)
    val biometricLock: StateFlow<Boolean> = _biometricLock.asStateFlow()

    private val _demoEnabled = MutableStateFlow(true)
    val demoEnabled: StateFlow<Boolean> = _demoEnabled.asStateFlow()

    // ==========================
    // Dynamic Rules (Security & Filters)
    // ==========================
    private val _blockedApps = MutableStateFlow<Set<String>>(emptySet())
    val blockedApps: StateFlow<Set<String>> = _blockedApps.asStateFlow()

    private val _blockedKeywords = MutableStateFlow<List<String>>(emptyList())
    val blockedKeywords: StateFlow<List<String>> = _blockedKeywords.asStateFlow()

    private val _aiReportUnread = MutableStateFlow(0)
    val aiReportUnread: StateFlow<Int> = _aiReportUnread.asStateFlow()

    // ==========================
    // Digest / AI Report Frequency (jam, default 0)
    // ==========================
    private val _digestIntervalHours = MutableStateFlow(0)
    val digestIntervalHours: StateFlow<Int> = _digestIntervalHours.asStateFlow()

    // ==========================
    // Sinkronisasi Cloud Terakhir
    // ==========================
    private val _lastDriveSync = MutableStateFlow("Hari ini, 04:30 WIB")
    /**
     * The starting value is fixed display text and is not read from the clock.
     */
    val lastDriveSync: StateFlow<String> = _lastDriveSync.asStateFlow()

    // ==========================
    // API key milik pengguna; kosong secara default.
    // ==========================
    private val _userApiKey = MutableStateFlow("")
    val userApiKey: StateFlow<String> = _userApiKey.asStateFlow()

    private val initialTransactions = emptyList<TransactionItem>()
    private val initialAgendas = emptyList<AgendaItem>()
    private val initialChatMessages = emptyList<ChatMessage>()

    private val _transactions = MutableStateFlow(initialTransactions)
    val transactions: StateFlow<List<TransactionItem>> = _transactions.asStateFlow()

    private val _agendas = MutableStateFlow(initialAgendas)
    val agendas: StateFlow<List<AgendaItem>> = _agendas.asStateFlow()

    private val _upcomingBillPaid = MutableStateFlow(false)
    val upcomingBillPaid: StateFlow<Boolean> = _upcomingBillPaid.asStateFlow()

    /**
     * This placeholder is shown until a real insight replaces it, so collectors never see null.
     */
    private val _insights = MutableStateFlow(
        AiInsightItem("ins-empty", "Belum ada informasi", emptyList(), "", true)
    )
    val insights: StateFlow<AiInsightItem> = _insights.asStateFlow()

    private val initialNotificationLogs = emptyList<NotificationLogItem>()
    private val _notificationLogs = MutableStateFlow(initialNotificationLogs)
    val notificationLogs: StateFlow<List<NotificationLogItem>> = _notificationLogs.asStateFlow()

    // Auto-hapus log notifikasi setelah N hari (default 7)
    private val _autoHapusLogHari = MutableStateFlow(7)
    val autoHapusLogHari: StateFlow<Int> = _autoHapusLogHari.asStateFlow()

    // ==========================
    // Dashboard flows
    // ==========================
    val pendingCount: StateFlow<Int> = _notificationLogs
        .map { it.size }
        .stateIn(repositoryScope, SharingStarted.Eagerly, 0)

    val dailyFlows = _transactions
        .map { list -> list.size }
        .stateIn(repositoryScope, SharingStarted.Eagerly, initialNotificationLogs)

    val weeklyFlows = _transactions
        .map { list -> list.size }
        .stateIn(repositoryScope, SharingStarted.Eagerly, initialNotificationLogs)

    val monthlyFlows = _transactions
        .map { list -> list.size }
        .stateIn(repositoryScope, SharingStarted.Eagerly, initialNotificationLogs)

    // ==========================
    // Chat Assistant messages
    // ==========================
    private val _chatMessages = MutableStateFlow(initialChatMessages)
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages.asStateFlow()

    // Hash PIN aplikasi
    private val _appPinHash = MutableStateFlow("")
    val appPinHash: StateFlow<String> = _appPinHash.asStateFlow()

    /**
     * KotlinJsonAdapterFactory uses reflection so Kotlin constructor defaults and non-null types
     * are honored when reading. It is only built on first backup or restore.
     */
    private val backupMoshi: Moshi by lazy {
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    }

    private val backupAdapter: com.squareup.moshi.JsonAdapter<BackupPayload> by lazy {
        backupMoshi.adapter(BackupPayload::class.java)
    }

    /**
     * The element type is passed explicitly because List<NotificationLogItem> is erased at runtime
     * and Moshi needs it to build each item.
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
        val instance: AppDataRepository by lazy { AppDataRepository() }
    }

    // ==========================
    // HUB INTENT SCANNER
    // ==========================
    private val _multiIntentCases = MutableStateFlow(
        listOf(
            MultiIntentCase(
                caseId = "case-1",
                sourceApp = "Pesan WhatsApp",
                receivedTime = "Hari ini • 13:42 WIB",
                originalSnippet = "“Bayar tagihan internet Indihome 350.000 jatuh tempo 25 Oktober 2026, terus ada rapat internal tanggal 23 Oktober 2026 jam 09.00.”",
                confidenceScore = 98,
                financialItem = ExtractedFinancialItem(
                    id = "fin-1",
                    type = "TAGIHAN",
                    title = "Tagihan Internet",
                    confidenceScore = 99,
                    originalSnippet = "...tagihan internet Indihome 350.000 jatuh tempo 25 Oktober...",
                    amount = 350000L,
                    paymentMethod = "Indihome",
                    dueDate = "25 Oktober 2026",
                    reminderTime = "24 Okt, 09.00",
                    category = "Tagihan & Utilitas",
                    budgetWarning = "Tagihan ini akan membuat kategori Tagihan & Utilitas melebihi kuota bulanan sebesar 12% (Sisa kuota normal: Rp200.000)."
                ),
                agendaItem = ExtractedAgendaItem(
                    id = "age-1",
                    type = "AGENDA",
                    title = "Rapat",
                    confidenceScore = 98,
                    originalSnippet = "...rapat internal tanggal 23 Oktober 2026 jam 09.00...",
                    date = "23 Oktober 2026",
                    timeRange = "09.00 WIB",
                    calendarConflict = "Pukul 09.00 - 10.00 bersamaan dengan \"Weekly Sprint Planning\" di Google Calendar."
                )
            ),
            MultiIntentCase(
                caseId = "case-2",
                sourceApp = "Pesan WhatsApp",
                receivedTime = "Hari ini • 13:42 WIB",
                originalSnippet = "“Tadi makan siang di Bebek Kaleyo 125.000 bayar debit BCA, terus jangan lupa meeting evaluasi vendor besok jam 14:00 di Zoom.”",
                confidenceScore = 98,
                financialItem = ExtractedFinancialItem(
                    id = "fin-2",
                    type = "PENGELUARAN FINANSIAL",
                    title = "Makan Siang Bebek Kaleyo",
                    confidenceScore = 99,
                    originalSnippet = "...makan siang di Bebek Kaleyo 125.000 bayar debit BCA...",
                    amount = 125000L,
                    paymentMethod = "Debit BCA",
                    date = "25 Apr • 13:15 WIB",
                    category = "Makanan & Minuman",
                    actionMarker = "Saldo rekening BCA Prioritas menjadi Rp14.875.000. Alokasi pos makanan tersisa aman di angka Rp585.000 bulan ini."
                ),
                agendaItem = ExtractedAgendaItem(
                    id = "age-2",
                    type = "AGENDA RAPAT",
                    title = "Meeting Evaluasi Vendor",
                    confidenceScore = 96,
                    originalSnippet = "...meeting evaluasi vendor besok jam 14:00 di Zoom...",
                    date = "Sabtu, 26 Apr 2025",
                    timeRange = "14:00 - 15:00 WIB",
                    location = "Zoom Cloud Meetings",
                    calendarStatus = "Slot Kalender Terbuka (Tidak Ada Bentrok) • Aman"
                )
            )
        )
    )
    /**
     * These are two fixed sample cases with preset amounts, dates and confidence scores. Nothing
     * here derives them from incoming messages.
     */
    val multiIntentCases: StateFlow<List<MultiIntentCase>> = _multiIntentCases.asStateFlow()

    private fun dao(db: AppDatabase): AppDao = db.appDao()

    // Memberi ID baru pada log yang ID-nya kosong atau duplikat
    private fun ensureUniqueNotificationLogIds(list: List<NotificationLogItem>): List<NotificationLogItem> {
        // map keeps list order and size, so only IDs change. An empty list gives an empty list.
        val seenIds = LinkedHashSet<String>()
        return list.map { item ->
            val id = item.id
            // add() returns false for an ID already in the set, so the first occurrence keeps its
            // ID and every later duplicate is renamed. Blank IDs are always renamed and are never
            // added to the set.
            if (id.isBlank() || !seenIds.add(id)) {
                // The millisecond clock alone can repeat within one call, so the random UUID keeps
                // IDs generated in the same pass distinct.
                val newId = "notif-" + System.currentTimeMillis() + "-" + UUID.randomUUID()
                // The generated ID is recorded so that a later item carrying that same ID counts
                // as a duplicate.
                seenIds.add(newId)
                item.copy(id = newId)
            } else {
                item
            }
        }
    }

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe and this class
     * runs work on the IO dispatcher. The format is 24-hour, in the device's default time zone.
     */
    private fun jamHariIni(): String =
        SimpleDateFormat("HH:mm", Locale("id", "ID")).format(Date())

    // Mengubah "HH:mm" / "HH.mm" menjadi menit sejak tengah malam; -1 jika jam tidak terbaca
    private fun menitDari(t: String): Int {
        // Dots become colons so "09.30" and "09:30" both parse to 570. Non-digit characters in
        // each part are dropped, so "09.00 WIB" gives 540.
        val parts = t.replace(".", ":").split(":")
        // An empty or digit-free hour part yields -1. This includes the empty string.
        val jam = parts.getOrNull(0)?.filter { it.isDigit() }?.toIntOrNull() ?: return -1
        // A missing minute part counts as zero, so "14" gives 840. Values are not range-checked,
        // so "25:99" gives 1599.
        val menit = parts.getOrNull(1)?.filter { it.isDigit() }?.toIntOrNull() ?: 0
        return jam * 60 + menit
    }

}
