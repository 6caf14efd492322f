package com.example.data

import android.content.Context
import com.example.data.ai.AiProxy
import com.example.data.db.AppDatabase
import com.example.model.AccountItem
import com.example.model.AiInsightItem
import com.example.model.NotificationLogItem
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object AppDataRepository {
    private lateinit var appContext: Context
    private lateinit var database: AppDatabase
    /**
     * SupervisorJob keeps a failure in one launched job from cancelling the others, such as the
     * log-saving collector.
     */
    private val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _isBalanceHidden = MutableStateFlow(false)
    val isBalanceHidden: StateFlow<Boolean> = _isBalanceHidden.asStateFlow()

    private val _accounts = MutableStateFlow<List<AccountItem>>(emptyList())

    private val _userName = MutableStateFlow("pengguna")
    val userName: StateFlow<String> = _userName.asStateFlow()

    private val _userEmail = MutableStateFlow("pengguna@example.com")
    val userEmail: StateFlow<String> = _userEmail.asStateFlow()

    private val _userPhone = MutableStateFlow("0813-XXXX-XXXX")
    val userPhone: StateFlow<String> = _userPhone.asStateFlow()

    // Preferensi batas anggaran bulanan
    private val _monthlyBudgetTarget = MutableStateFlow(1_500_000L)
    val monthlyBudgetTarget: StateFlow<Long> = _monthlyBudgetTarget.asStateFlow()

    // Preferensi Appearance: Mode Tema & Aksen Warna
    private val _themeMode = MutableStateFlow("GELAP")
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    private val _accentColor = MutableStateFlow("EMERALD")
    val accentColor: StateFlow<String> = _accentColor.asStateFlow()

    // Avatar profil: URI gambar
    val userAvatarUri: StateFlow<String?>
        get() = _userAvatarUri.asStateFlow()
    val _userAvatarUri = MutableStateFlow<String?>(null)

    // Preferensi Pengaturan Notifikasi & Keamanan
    private val _billReminder = MutableStateFlow(true)
    val billReminder: StateFlow<Boolean> = _billReminder.asStateFlow()

    private val _agendaReminder = MutableStateFlow(true)
    val agendaReminder: StateFlow<Boolean> = _agendaReminder.asStateFlow()

    // Auto-hapus agenda yang sudah selesai 1×24 jam setelah ditandai selesai (default ON)
    private val _autoDeleteCompletedAgenda = MutableStateFlow(true)
    val autoDeleteCompletedAgenda: StateFlow<Boolean> = _autoDeleteCompletedAgenda.asStateFlow()

    private val _biometricLock = MutableStateFlow(true)
    val biometricLock: StateFlow<Boolean> = _biometricLock.asStateFlow()

    // Flag apakah mode data demo aktif.
    private val _demoEnabled = MutableStateFlow(true)
    val demoEnabled: StateFlow<Boolean> = _demoEnabled.asStateFlow()

    // "Tutup Aplikasi" (blacklist): paket aplikasi -> label. Notifikasi dari paket ini diabaikan.
    private val _blockedApps = MutableStateFlow<Map<String, String>>(emptyMap())
    fun getBlockedApps(): StateFlow<Map<String, String>> = _blockedApps.asStateFlow()

    // "Tutup Kata Kunci": kata-kunci yang, jika muncul di teks notifikasi, ikut diblokir.
    private val _blockedKeywords = MutableStateFlow<List<String>>(emptyList())
    fun getBlockedKeywords(): StateFlow<List<String>> = _blockedKeywords.asStateFlow()

    // Jumlah ringkasan AI yang belum dibaca
    private val _aiReportUnread = MutableStateFlow(0)
    fun getAiReportUnread(): StateFlow<Int> = _aiReportUnread.asStateFlow()

    private val _digestIntervalHours = MutableStateFlow(0)

    // Kunci API Gemini milik user.
    private val _userApiKey = MutableStateFlow("")
    fun getUserApiKey(): StateFlow<String> = _userApiKey.asStateFlow()

    private val _insights = MutableStateFlow(
        AiInsightItem(
            id = "ins-daily",
            title = "Ringkasan Harian AturAI",
            bullets = listOf(
                Pair("Kondisi keuangan stabil dengan arus kas positif sebesar Rp 8.1M bulan ini.", "Pengeluaran efisien di bawah anggaran Rp 1.5M."),
                Pair("Pengeluaran Dining Out meningkat 15%.", "Disarankan batas anggaran makanan dikurangi."),
                Pair("Transfer rutin DANA ke GoPay tercatat.", "Dana untuk budget transportasi telah dialokasikan.")
            ),
            timeTag = "Hari ini",
            checked = false
        )
    )
    val insights: StateFlow<AiInsightItem> = _insights.asStateFlow()

    private val notifLogsAdapter: JsonAdapter<List<NotificationLogItem>> by lazy {
        // Moshi needs the parameterized type to serialise a generic List of NotificationLogItem.
        val type = Types.newParameterizedType(MutableList::class.java, NotificationLogItem::class.java)
        Moshi.Builder().build().adapter(type)
    }

    private val _notificationLogs = MutableStateFlow<List<NotificationLogItem>>(emptyList())
    val notificationLogs: StateFlow<List<NotificationLogItem>> = _notificationLogs.asStateFlow()

    // Retensi riwayat notifikasi (hari), disimpan di SharedPreferences.
    private val _autoHapusLogHari = MutableStateFlow(7)

    // Kunci-tampilkan aplikasi (PIN): hash PIN tersimpan. Kosong = belum diatur.
    private val _appPinHash = MutableStateFlow("")
    val appPinHash: StateFlow<String> = _appPinHash.asStateFlow()

    /**
     * A blank hash, including the default empty value, counts as no PIN.
     */
    val isPinSet: Boolean get() = _appPinHash.value.isNotBlank()

    fun markAiReportsRead(context: Context) {
        _aiReportUnread.value = 0
        // The in-memory count is zeroed even if the prefs write fails.
        try { prefsOf(context).edit().putInt("ai_report_unread", 0).apply() } catch (_: Exception) { /* abaikan */ }
    }

    fun markInsightChecked() {
        _insights.value = _insights.value.copy(checked = true)
    }

    fun initDatabase(context: Context) {
        AiProxy.init(context)
        // AiProxy.init runs on every call, but everything after this guard runs only once per
        // process, because the database field marks that setup is done.
        if (::database.isInitialized) return
        database = AppDatabase.getDatabase(context)
        // The application context is kept so this singleton does not hold on to a short-lived
        // Context.
        appContext = context.applicationContext
        AnggaranKategori.muat(appContext) // muat anggaran per kategori

        // ---- Muat preferensi & data user tersimpan (synchronous SharedPreferences) ----
        var alreadySeeded = false
        var isDemoEnabled = true
        var aiReportJson: String? = null
        var savedLogsJson: String? = null
        // Any exception thrown here skips every read after it, so those flows keep their field
        // defaults. A malformed blokir_app JSON is one such case.
        try {
            val p = context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
            _userApiKey.value = p.getString("gemini_api_key", "") ?: ""
            _accentColor.value = p.getString("app_accent_color", "EMERALD") ?: "EMERALD"
            _themeMode.value = p.getString("app_theme_mode", "TERANG") ?: "TERANG"
            _userAvatarUri.value = p.getString("user_avatar_uri", null)
            _userName.value = p.getString("user_name", "") ?: ""
            _userEmail.value = p.getString("user_email", "") ?: ""
            _userPhone.value = p.getString("user_phone", "") ?: ""
            val isLegacyPurged = p.getBoolean("has_purged_legacy_demo_v2", false)
            // A missing key reads as 0, so a fresh install shows a target of 0 rather than the
            // 1,500,000 field default.
            val savedBudgetTarget = p.getLong("monthly_budget_target", 0L)
            // The 5,000,000 reset applies only until has_purged_legacy_demo_v2 is written below.
            // After that, a saved 5,000,000 is kept as is.
            if (!isLegacyPurged) {
                // Jika belum melewati penghapusan legacy, pastikan kembalikan ke nol jika nilai usang 5jt masih ada
                if (savedBudgetTarget == 5_000_000L) {
                    _monthlyBudgetTarget.value = 0L
                    p.edit().putLong("monthly_budget_target", 0L).apply()
                } else {
                    _monthlyBudgetTarget.value = savedBudgetTarget
                }
            } else {
                _monthlyBudgetTarget.value = savedBudgetTarget
            }
            
            // Muat rekening kustom tersimpan dari SharedPreferences
            val savedAccountsJson = p.getString("custom_accounts", null)
            if (!savedAccountsJson.isNullOrBlank()) {
                try {
                    val jsonArray = JSONArray(savedAccountsJson)
                    val list = mutableListOf<AccountItem>()
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        // An entry with no id at index 1 to 3 gets the id acc-1 to acc-3, and the
                        // filter below drops it.
                        val id = obj.optString("id", "acc-$i")
                        val name = obj.optString("name", "Rekening")
                        val accountNumber = obj.optString("num", "")
                        
                        // Filter akun lama bawaan yang harus dihapus
                        val isDeletedAccountId = id in listOf("acc-1", "acc-2", "acc-3")
                        val isDeletedAccountName = name.contains("BCA Rekening Utama", ignoreCase = true) ||
                                                   name.contains("GoPay / OVO", ignoreCase = true) ||
                                                   name.contains("Livin' Mandiri", ignoreCase = true)
                        val isDeletedAccountNumber = accountNumber.contains("8829") || accountNumber.contains("3102")
                        
                        // Any one match drops the entry. Name checks are case-insensitive
                        // substring matches, and number checks are plain substring matches.
                        if (!isDeletedAccountId && !isDeletedAccountName && !isDeletedAccountNumber) {
                            list.add(
                                AccountItem(
                                    id = id,
                                    name = name,
                                    type = obj.optString("type", "BANK"),
                                    balance = obj.optLong("balance", 0L),
                                    num = accountNumber
                                )
                            )
                        }
                    }
                    _accounts.value = list
                    
                    // Langsung sinkronkan kembali SharedPreferences agar sampah terbersihkan selamanya
                    if (list.isEmpty()) {
                        p.edit().remove("custom_accounts").apply()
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
                p.edit().putBoolean("has_purged_legacy_demo_v2", true).apply()
            }

            // apakah data demo lama pernah di-seed ke DB
            alreadySeeded = p.getBoolean("has_seeded_demo_v1", false)
            // Demo mode ends up off whenever loading reaches this line, and the seeding coroutine
            // below switches it off as well.
            isDemoEnabled = false

            val bbRaw = p.getString("blokir_app", "{}") ?: "{}"
            val bbObj = JSONObject(bbRaw)
            val bbMap = mutableMapOf<String, String>()
            // Stored as a JSON object mapping package to label. A missing label falls back to the
            // package name.
            bbObj.keys().forEach { bbMap[it] = bbObj.optString(it, it) }
            _blockedApps.value = bbMap

            // One keyword per line. Lines are trimmed and blank ones dropped, so an empty pref
            // gives an empty list.
            _blockedKeywords.value = (p.getString("blokir_kata", "") ?: "")
                .split("\n").map { it.trim() }.filter { it.isNotBlank() }
            aiReportJson = p.getString("ai_digest", null)
            _aiReportUnread.value = p.getInt("ai_report_unread", 0)
            _digestIntervalHours.value = p.getInt("digest_interval_hours", 0)
            _billReminder.value = p.getBoolean("bill_reminder", true)
            _agendaReminder.value = p.getBoolean("agenda_reminder", true)
            // Auto-hapus agenda selesai 24 jam: default ON
            _autoDeleteCompletedAgenda.value = p.getBoolean("auto_delete_completed_agenda_24h", true)
            _biometricLock.value = p.getBoolean("biometric_lock", true)
            // Hash PIN kunci-tampilkan
            _appPinHash.value = p.getString("app_pin", "") ?: ""
            _isBalanceHidden.value = p.getBoolean("balance_hidden", false)
            // Only the raw JSON is kept here. It is parsed after the reset below, so saved logs
            // replace the emptied list.
            savedLogsJson = p.getString("notif_logs", null)
            _autoHapusLogHari.value = p.getInt("log_auto_hapus_hari", 7)
        } catch (e: Exception) { /* abaikan */ }
        _demoEnabled.value = isDemoEnabled

        // Jika bukan mode demo, kosongkan tampilan logs dan AI summary agar lebih bersih
        if (!isDemoEnabled) {
            updateNotificationLogs(emptyList())
            _insights.value = AiInsightItem(
                id = "ins-empty", title = "Belum ada informasi baru",
                bullets = listOf(Pair("Mode data demo nonaktif", "(Lokal)")),
                timeTag = "Baru saja", checked = true
            )
        }

        // timpa ringkasan AI statis bawaan dengan ringkasan AutoNotif tersimpan
        if (!aiReportJson.isNullOrBlank()) {
            try {
                val o = JSONObject(aiReportJson)
                val bullets = mutableListOf<Pair<String, String>>()
                val arr = o.optJSONArray("bullets")
                if (arr != null) for (i in 0 until arr.length()) {
                    val b = arr.getJSONObject(i)
                    bullets.add(Pair(b.optString("t"), b.optString("s")))
                }
                _insights.value = AiInsightItem(
                    id = "ai-digest",
                    title = o.optString("title", "Ringkasan AturAI"),
                    bullets = bullets,
                    timeTag = "Terakhir",
                    checked = false
                )
            } catch (_: Exception) { /* abaikan */ }
        }
        if (!savedLogsJson.isNullOrBlank()) {
            try {
                // A null parse result leaves the current logs unchanged.
                notifLogsAdapter.fromJson(savedLogsJson)?.let { updateNotificationLogs(it) }
            } catch (_: Exception) { /* abaikan */ }
        }

        // ---- Simpan otomatis riwayat notifikasi setiap kali berubah (bertahan selamanya) ----
        repositoryScope.launch {
            // StateFlow emits its current value first, so the just-loaded list is written back at
            // once. Equal consecutive lists are not re-emitted.
            notificationLogs.collect { list ->
                try { prefsOf(appContext).edit().putString("notif_logs", notifLogsAdapter.toJson(list)).apply() } catch (_: Exception) { }
            }
        }

        // ---- Seed Database ----
        repositoryScope.launch {
            // 1. Hapus paksa SMUA data demo/dummy dari SQLite agar tidak ada lagi sisa transaksi demo
            if (alreadySeeded) {
                // Runs only when has_seeded_demo_v1 was true. The flag is then set to false, so
                // this deletion happens at most once.
                database.transactionDao().deleteAllTransactions()
                
                try {
                    prefsOf(context).edit().putBoolean("has_seeded_demo_v1", false).apply()
                } catch (_: Exception) { }
            }

            // 2. Matikan mode demo
            _demoEnabled.value = false

        }
    }

    /**
     * A package matches only by exact key. A keyword matches as a case-insensitive substring of
     * text, for example "Promo" blocks "promo hari ini".
     */
    fun isBlocked(packageName: String, text: String): Boolean {
        if (packageName in _blockedApps.value.keys) return true
        val lower = text.lowercase()
        return _blockedKeywords.value.any { lower.contains(it.lowercase()) }
    }
}
