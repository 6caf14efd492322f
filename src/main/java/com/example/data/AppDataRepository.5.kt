package com.example.data

import android.content.Context
import com.example.data.db.AgendaEntity
import com.example.data.db.AppDatabase
import com.example.data.db.TransactionEntity
import com.example.model.AgendaItem
import com.example.model.BackupPayload
import com.example.model.MultiIntentCase
import com.example.model.NotificationLogItem
import com.example.model.TransactionItem
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppDataRepository {
    /**
     * Stays null until a database is attached. Every write below is skipped then, and only the
     * in-memory flows change.
     */
    private var database: AppDatabase? = null
    private var appContext: Context? = null
    /**
     * SupervisorJob keeps one failed database write from cancelling the scope, so later launches
     * still run. Dispatchers.IO keeps Room calls off the caller's thread.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Seed totals agree with each other: 12,500,000 income minus 7,700,000 expense gives this
     * 4,800,000 balance.
     */
    private val _balance = MutableStateFlow(4_800_000L)
    val balance: StateFlow<Long> = _balance

    private val _income = MutableStateFlow(12_500_000L)
    val income: StateFlow<Long> = _income

    private val _expense = MutableStateFlow(7_700_000L)
    val expense: StateFlow<Long> = _expense

    private val _accounts = MutableStateFlow(
        listOf(
            AccountItem("acc-1", "BCA", 3_250_000L, "#1D4ED8"),
            AccountItem("acc-2", "Mandiri", 1_150_000L, "#10B981"),
            AccountItem("acc-3", "Jago", 400_000L, "#F59E0B"),
            AccountItem("acc-4", "Dompet Tunai", 8_900_000L, "#8B5CF6"),
            AccountItem("acc-5", "GoPay", 1_680_000L, "#06B6D4"),
            AccountItem("acc-6", "OVO", 1_440_000L, "#6366F1"),
            AccountItem("acc-7", "BCA Kartu Kredit", -1_900_000L, "#EF4444")
        )
    )
    val accounts: StateFlow<List<AccountItem>> = _accounts

    private val _userName = MutableStateFlow("Rina Wijaya")
    val userName: StateFlow<String> = _userName

    private val _userEmail = MutableStateFlow("rina.wijaya@mail.example")
    val userEmail: StateFlow<String> = _userEmail

    private val _userPhone = MutableStateFlow("+62 800-0000-0000")
    val userPhone: StateFlow<String> = _userPhone

    private val _monthlyBudgetTarget = MutableStateFlow(10_000_000L)
    val monthlyBudgetTarget: StateFlow<Long> = _monthlyBudgetTarget

    private val _themeMode = MutableStateFlow("System")
    val themeMode: StateFlow<String> = _themeMode

    private val _accentColor = MutableStateFlow("Emerald")
    val accentColor: StateFlow<String> = _accentColor

    private val _userAvatarUri = MutableStateFlow<String?>(null)
    val userAvatarUri: StateFlow<String?> = _userAvatarUri

    private val _billReminder = MutableStateFlow("H-3 sebelum jatuh tempo")
    val billReminder: StateFlow<String> = _billReminder

    private val _agendaReminder = MutableStateFlow("H-1 dan hari H")
    val agendaReminder: StateFlow<String> = _agendaReminder

    private val _autoDeleteCompletedAgenda = MutableStateFlow("Selamanya")
    val autoDeleteCompletedAgenda: StateFlow<String> = _autoDeleteCompletedAgenda

    private val _biometricLock = MutableStateFlow(false)
    val biometricLock: StateFlow<Boolean> = _biometricLock

    private val _demoEnabled = MutableStateFlow(true)
    val demoEnabled: StateFlow<Boolean> = _demoEnabled

    private val _blockedApps = MutableStateFlow(
        listOf(
            "com.whatsapp",
            "com.twitter.android",
            "com.facebook.orca",
            "com.snapchat.android"
        )
    )
    val blockedApps: StateFlow<List<String>> = _blockedApps

    private val _blockedKeywords = MutableStateFlow(
        listOf(
            "Promo Diskon Eksklusif",
            "You have been logged out",
            "Keamanan Akun"
        )
    )
    val blockedKeywords: StateFlow<List<String>> = _blockedKeywords

    private val _aiReportUnread = MutableStateFlow(true)
    val aiReportUnread: StateFlow<Boolean> = _aiReportUnread

    private val _digestIntervalHours = MutableStateFlow(6)
    val digestIntervalHours: StateFlow<Int> = _digestIntervalHours

    private val _lastDriveSync = MutableStateFlow("Belum pernah di-backup")
    val lastDriveSync: StateFlow<String> = _lastDriveSync

    private val _userApiKey = MutableStateFlow("")
    val userApiKey: StateFlow<String> = _userApiKey

    private val _transactions = MutableStateFlow<List<TransactionItem>>(emptyList())
    val transactions: StateFlow<List<TransactionItem>> = _transactions

    private val _agendas = MutableStateFlow<List<AgendaItem>>(emptyList())
    val agendas: StateFlow<List<AgendaItem>> = _agendas

    private val _upcomingBillPaid = MutableStateFlow(true)
    val upcomingBillPaid: StateFlow<Boolean> = _upcomingBillPaid

    private val _insights = MutableStateFlow("Pengeluaran bulan ini naik karena kebutuhan rumah tangga bulanan.")
    val insights: StateFlow<String> = _insights

    private val _notificationLogs = MutableStateFlow<List<NotificationLogItem>>(emptyList())
    val notificationLogs: StateFlow<List<NotificationLogItem>> = _notificationLogs

    private val _autoHapusLogHari = MutableStateFlow(0)
    val autoHapusLogHari: StateFlow<Int> = _autoHapusLogHari

    private val _pendingCount = MutableStateFlow(0)
    val pendingCount: StateFlow<Int> = _pendingCount

    private val _dailyFlows = MutableStateFlow<List<Int>>(emptyList())
    val dailyFlows: StateFlow<List<Int>> = _dailyFlows

    private val _weeklyFlows = MutableStateFlow<List<Int>>(emptyList())
    val weeklyFlows: StateFlow<List<Int>> = _weeklyFlows

    private val _monthlyFlows = MutableStateFlow<List<Int>>(emptyList())
    val monthlyFlows: StateFlow<List<Int>> = _monthlyFlows

    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages

    private val _appPinHash = MutableStateFlow<String?>(null)
    val appPinHash: StateFlow<String?> = _appPinHash

    private val _multiIntentCases = MutableStateFlow<List<MultiIntentCase>>(emptyList())
    val multiIntentCases: StateFlow<List<MultiIntentCase>> = _multiIntentCases

    fun editTransaction(id: String, title: String, subtitle: String, amount: Long, isExpense: Boolean, account: String, category: String, note: String?) {
        val updated = _transactions.value.map { trx ->
            if (trx.id == id) {
                // The old entry is undone first by passing its own account and amount with the
                // flag inverted. Only then is the new entry applied, so moving a transaction to
                // another account debits and credits the right ones.
                syncAccountBalanceForTransaction(trx.account, trx.amount, !trx.isExpense)
                val newTrx = trx.copy(title = title, subtitle = subtitle, amount = amount, isExpense = isExpense, account = account, category = category, note = note)
                syncAccountBalanceForTransaction(account, amount, isExpense)
                // The database write runs later on the IO scope. The flow is updated at once and
                // does not wait for the write.
                database?.let { db ->
                    repositoryScope.launch { dao(db).insertTransaction(TransactionEntity.fromModel(newTrx)) }
                }
                newTrx
            } else trx
        }
        // An unknown id yields an equal list. StateFlow drops equal values, so nothing is emitted
        // then.
        _transactions.value = updated
    }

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
        date: String,
        time: String
    ) {
        // The UUID keeps ids unique when several notifications arrive in the same millisecond.
        val newLog = NotificationLogItem(
            id = "notif-${System.currentTimeMillis()}-${UUID.randomUUID()}",
            packageName = packageName,
            appName = appName,
            title = title,
            body = text,
            time = "Baru saja",
            isRead = false,
            note = "Menunggu ditinjau",
            status = "MENUNGGU",
            intentType = kind,
            extractedAmount = amount,
            extractedCategory = category,
            extractedRecipient = merchant,
            sourceApp = account,
            formattedDate = date,
            formattedTime = time
        )
        // New entries go in front, so the list stays newest first.
        updateNotificationLogs(listOf(newLog) + _notificationLogs.value)
        appContext?.let { ctx ->
            val count = _notificationLogs.value.count { it.status == "MENUNGGU" }
            NotificationPermissionHelper.sendPendingReviewNotification(ctx, count)
        }
    }

    fun exportJson(): String {
        // The backup holds only transactions and agendas. Accounts, settings and logs are left
        // out.
        val payload = BackupPayload(
            timestamp = System.currentTimeMillis(),
            transactions = _transactions.value,
            agendas = _agendas.value
        )
        val jsonAdapter = getBackupAdapter().indent("  ")
        return jsonAdapter.toJson(payload)
    }

    fun forceAuditNotification(logId: String) {
        // An unknown log id returns without auditing. The log is captured now, before the
        // coroutine starts.
        val log = _notificationLogs.value.find { it.id == logId } ?: return
        repositoryScope.launch {
            runForceAudit(log, this@AppDataRepository, logId)
        }
    }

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

    fun ignorePending(logId: String) {
        val updated = _notificationLogs.value.map { log ->
            if (log.id == logId) {
                // Moving away from "MENUNGGU" takes this log out of the pending count in
                // enqueuePending.
                log.copy(status = "DIABAIKAN", note = "Diabaikan oleh pengguna")
            } else log
        }
        updateNotificationLogs(updated)
    }

    fun importJson(json: String): Boolean {
        return try {
            val jsonAdapter = getBackupAdapter()
            // A null result means false. Malformed JSON throws and is caught below, and false
            // leaves all state untouched.
            val payload = jsonAdapter.fromJson(json) ?: return false
            // Memory is replaced before the database. The try only covers this synchronous part,
            // so errors inside the launched block happen after true has been returned.
            _transactions.value = payload.transactions
            _agendas.value = payload.agendas
            recalculateTotals(payload.transactions)
            database?.let { db ->
                repositoryScope.launch {
                    val appDao = dao(db)
                    // Rows are deleted before inserting, so records missing from the backup do not
                    // survive the import.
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
}
