package com.example.data

import android.content.Context
import com.example.data.db.AgendaEntity
import com.example.data.db.AppDatabase
import com.example.data.db.TransactionEntity
import com.example.model.AccountItem
import com.example.model.AgendaItem
import com.example.model.NotificationLogItem
import com.example.model.TransactionItem
import com.example.model.TransactionSource
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class AppDataRepository {
    private val repositoryScope = CoroutineScope(Job() + SupervisorJob())

    private val _balance = MutableStateFlow(0L)
    private val _income = MutableStateFlow(0L)
    private val _expense = MutableStateFlow(0L)

    private val _accounts = MutableStateFlow<List<AccountItem>>(emptyList())

    private val _blockedApps = MutableStateFlow<Map<String, String>>(emptyMap())

    private val _blockedKeywords = MutableStateFlow<List<String>>(emptyList())

    private val _transactions = MutableStateFlow<List<TransactionItem>>(emptyList())

    private val _agendas = MutableStateFlow<List<AgendaItem>>(emptyList())


    private val _notificationLogs = MutableStateFlow<List<NotificationLogItem>>(emptyList())

    private var appContext: android.content.Context? = null
    private var database: AppDatabase? = null

    private val notifLogsAdapter: JsonAdapter<List<NotificationLogItem>> by lazy {
        backupMoshi.adapter<List<NotificationLogItem>>(
            Types.newParameterizedType(List::class.java, NotificationLogItem::class.java)
        )
    }

    private fun prefsOf(context: Context) =
        context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)

    private fun recalculateTotals(items: List<TransactionItem>) {
        var sumIncome = 0L
        var sumExpense = 0L
        for (item in items) {
            if (item.isExpense) sumExpense += item.amount
            else sumIncome += item.amount
        }
        _income.value = sumIncome
        _expense.value = sumExpense
        // Balance is income minus expense. For example, 500,000 in and 120,000 out gives 380,000.
        // It goes negative when expenses are larger.
        _balance.value = sumIncome - sumExpense
    }

    private val _autoHapusLogHari = MutableStateFlow(0)

    /**
     * Buang log yang lebih lama dari jendela auto-hapus. Log "MENUNGGU"
     * tak disentuh.
     */
    private fun saringAutoHapus(list: List<NotificationLogItem>): List<NotificationLogItem> {
        val tanpaWaktu = System.currentTimeMillis()
        // Data lama sebelum kolom createdAt ada dianggap "sekarang".
        val bersih = list.map {
            // This runs before the day check, so undated entries get stamped even when auto-delete
            // is off. Once stamped, they age out like any other log.
            if (it.createdAt <= 0L) it.copy(createdAt = tanpaWaktu) else it
        }
        val hari = _autoHapusLogHari.value
        // Zero or a negative value turns auto-delete off. Only the missing timestamps are filled
        // in.
        if (hari <= 0) return bersih
        // Converting to Long before multiplying keeps large day counts from overflowing Int. For
        // example, 7 days gives 7 × 86,400,000 = 604,800,000 ms before now.
        val batas = tanpaWaktu - hari.toLong() * 24 * 60 * 60 * 1000L
        return bersih.filter { it.status == "MENUNGGU" || it.createdAt >= batas }
    }

    private fun updateNotificationLogs(list: List<NotificationLogItem>) {
        // Pruning happens before IDs are made unique, so entries that are dropped never take part
        // in that step.
        _notificationLogs.value = ensureUniqueNotificationLogIds(saringAutoHapus(list))
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return hash.joinToString("") { "%02x".format(it) }
    }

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
                // A null account number is written as an empty string.
                obj.put("num", acc.accountNumber ?: "")
                jsonArray.put(obj)
            }
            // The whole account list is rewritten on every save.
            prefs.edit().putString("custom_accounts", jsonArray.toString()).apply()
        } catch (e: Exception) {

        }
    }

    // Save user blocking choices
    private fun simpanBlokirApp(context: Context) {
        try {
            val obj = JSONObject()
            _blockedApps.value.forEach { (k, v) -> obj.put(k, v) }
            prefsOf(context).edit().putString("blokir_app", obj.toString()).apply()
        } catch (e: Exception) {}
    }

    private fun simpanBlokirKata(context: Context) {
        try {
            // Keywords are stored one per line.
            prefsOf(context).edit().putString("blokir_kata", _blockedKeywords.value.joinToString("\n")).apply()
        } catch (e: Exception) {}
    }

    private fun simpanBool(key: String, v: Boolean) { appContext?.let { try { it.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit().putBoolean(key, v).apply() } catch(e:Exception){} } }

    private fun simpanNotifLogs() {
        appContext?.let { context ->
            try {
                // Only the first 100 entries are saved. New logs are prepended, so these are the
                // newest ones and older ones are lost on reload.
                val keep = _notificationLogs.value.take(100)
                context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
                    .edit().putString("notif_logs", notifLogsAdapter.toJson(keep)).apply()
            } catch (e: Exception) {}
        }
    }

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


    fun addBlockedKeyword(context: Context, word: String) {
        val trimmed = word.trim()
        // Blank words are ignored and duplicates are compared case-insensitively. The first
        // spelling that was added is kept.
        if (trimmed.isNotBlank() && !_blockedKeywords.value.any { it.equals(trimmed, ignoreCase = true) }) {
            val updated = _blockedKeywords.value.toMutableList()
            updated.add(trimmed)
            _blockedKeywords.value = updated
            simpanBlokirKata(context)
        }
    }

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
        // The new log goes in front, so the list stays ordered newest first.
        updateNotificationLogs(listOf(newLog) + _notificationLogs.value)
    }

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
            isConfirmed = true,
            inputNote = note
        )

        val currentList = _transactions.value.toMutableList()
        // Index 0 keeps transactions newest first.
        currentList.add(0, newTx)
        _transactions.value = currentList

        // Totals are adjusted in place here rather than re-summed with recalculateTotals, so they
        // must already match the list.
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
                dao(database).insertTransaction(TransactionEntity.fromModel(newTx))
            }
        }
    }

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
            location = location,
            sourceOrigin = "Diinput Pengguna",
            reminder = reminder,
            recurrence = recurrence
        )
        val currentList = _agendas.value.toMutableList()
        currentList.add(0, newAgenda)
        _agendas.value = currentList
        // A reminder is scheduled only when appContext is set, but the item is still kept and
        // stored without it.
        appContext?.let { AgendaReminderScheduler.schedule(it, newAgenda) }
        database?.let { database ->
            repositoryScope.launch {
                dao(database).insertAgenda(AgendaEntity.fromModel(newAgenda))
            }
        }
    }

    fun akunDefault(): String =
        _accounts.value.firstOrNull()?.let {
            DeteksiAkun.dariTeks(it.name) ?: it.name
        } ?: "Tunai"

    /**
     * Akun untuk transaksi hasil struk. Kalau metode bukan tunai, pakai akun
     * bernama sama; kalau tidak ada, jatuh ke akun tunai.
     */
    fun akunUntukStruk(metode: String?): String {
        val all = _accounts.value
        val m = metode?.trim()?.uppercase() ?: ""
        val bukanTunai = m.isNotBlank() && !m.contains("TUNAI") && !m.contains("CASH")
        if (bukanTunai) {
            all.firstOrNull { a ->
                val n = a.name.uppercase()
                // The match works in both directions. For example, method "BCA" matches an account
                // named "BCA MOBILE", and the first matching account wins.
                n == m || m.contains(n) || n.contains(m) ||
                    DeteksiAkun.dariTeks(a.name)?.uppercase() == m
            }?.let { return it.name }
            // If no account matches, the name DeteksiAkun derives from the method text is used,
            // even when no such account exists.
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
            // Once a log leaves "MENUNGGU" it is no longer exempt from auto-delete and can be
            // pruned by age.
            if (it.id == logId) it.copy(isAuditedByAi = true, auditReason = "Ditambahkan ke Agenda ($timeStart)", status = "DISETUJUI") else it
        }
        updateNotificationLogs(list)
    }

    private fun tanggalHariIni(): String {
        // Month abbreviations follow the Indonesian locale.
        val fmt = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
        return fmt.format(Date())
    }

    private fun syncAccountBalanceForTransaction(accountName: String, amount: Long, isExpense: Boolean) {
        // Pengeluaran TIDAK memotong saldo akun di sini.
    }
}
