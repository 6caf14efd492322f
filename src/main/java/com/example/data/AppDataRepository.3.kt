package com.example.data

import android.content.Context
import com.example.data.db.AppDatabase
import com.example.model.AccountItem
import com.example.model.AgendaItem
import com.example.model.NotificationLogItem
import com.example.model.TransactionItem
import com.example.model.TransactionSource
import com.example.work.LaporanBulanan
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import unnamed.nd3

class AppDataRepository {
    private var database: AppDatabase? = null

    private val _accounts = MutableStateFlow<List<AccountItem>>(emptyList())
    private val _monthlyBudgetTarget = MutableStateFlow(0L)
    private val _blockedApps = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _transactions = MutableStateFlow<List<TransactionItem>>(emptyList())
    private val _agendas = MutableStateFlow<List<AgendaItem>>(emptyList())
    private val _notificationLogs = MutableStateFlow<List<NotificationLogItem>>(emptyList())

    fun approvePending(
        logId: String,
        kind: String? = null,
        amount: Long? = null,
        category: String? = null,
        account: String? = null
    ) {
        // An unknown logId returns silently, so nothing is recorded and no log changes state.
        val log = _notificationLogs.value.find { it.id == logId } ?: return
        
        // Terapkan nilai seleksi dari pengguna atau fallback ke nilai asli log
        val activeKind = kind ?: log.kind
        val activeAmount = amount ?: log.amount
        val activeCat = category ?: log.category
        // A blank account counts as no selection and falls back to the log's account. The other
        // overrides fall back only on null, so an empty category passes through here.
        val activeAcc = account?.takeIf { it.isNotBlank() } ?: log.account
        
        // Update model in memory with active selected items
        val finalLog = log.copy(
            kind = activeKind,
            amount = activeAmount,
            category = activeCat,
            account = activeAcc
        )

        when (finalLog.kind) {
            "AGENDA" -> {
                // Agendas prefer the title over the merchant. Transactions prefer the merchant
                // over the title.
                val agendaTitle = finalLog.title.takeIf { it.isNotBlank() }
                    ?: finalLog.merchant.takeIf { it.isNotBlank() }
                    ?: "Agenda dari Notifikasi"
                // Category, times and reminder are fixed values. Date "Hari ini" is one of the
                // forms that buildAiContext treats as today.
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
                val amount = finalLog.amount
                val isExpense = finalLog.kind == "PENGELUARAN"
                
                // Sesuaikan sumber dana agar sesuai dengan tangkapan notifikasi / scan struk
                val resolvedAccount = if (activeAcc.isNotBlank()) activeAcc else {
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
                // Only the transaction gets "Lainnya". The log keeps its possibly blank category.
                val finalCategory = activeCat.ifBlank { "Lainnya" }
                val inputSource = TransactionSource.AI_NOTIF
                val sourceBadgeText = "Notif • ${finalLog.appName}"
                
                addTransaction(
                    title = txTitle,
                    subtitle = "Notifikasi • Disetujui pengguna",
                    amount = amount,
                    isExpense = isExpense,
                    account = resolvedAccount,
                    category = finalCategory,
                    inputSource = inputSource,
                    sourceBadgeText = sourceBadgeText,
                    note = finalLog.text,
                    date = finalLog.date.ifBlank { null },
                    time = finalLog.time.ifBlank { null }
                )
            }
            else -> {
            }
        }

        // Unknown kinds create no record but are still marked approved, with the text "Disetujui".
        val statusText = when (finalLog.kind) {
            "AGENDA" -> "Ditambahkan ke Agenda"
            "PENGELUARAN" -> "Dicatat pengeluaran ${formatRupiah(finalLog.amount)}"
            "PEMASUKAN" -> "Dicatat pemasukan ${formatRupiah(finalLog.amount)}"
            else -> "Disetujui"
        }

        val listOld = _notificationLogs.value
        val listNew = listOld.map {
            if (it.id == logId) {
                it.copy(
                    isApproved = true,
                    statusText = statusText,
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

    fun blockApp(context: Context, packageName: String, appName: String) {
        if (packageName.isBlank()) return
        val currentMap = _blockedApps.value
        val finalName = appName.ifBlank { packageName }
        val entry = packageName to finalName
        // Each change publishes a new map instance, so StateFlow emits it. The singleton map is
        // never mutated because later blocks copy it into a LinkedHashMap, which keeps insertion
        // order. Blocking the same package again with the same name yields an equal map and emits
        // nothing.
        _blockedApps.value = if (currentMap.isEmpty()) {
            Collections.singletonMap(entry.first, entry.second)
        } else {
            (LinkedHashMap(currentMap) as MutableMap<String, String>).apply {
                put(entry.first, entry.second)
            }
        }
        // Persisting happens before the logs are filtered. All logs from this package are then
        // dropped, approved ones included.
        simpanBlokirApp(context)
        val listOld = _notificationLogs.value.filter { item ->
            item.packageName != packageName
        }
        updateNotificationLogs(listOld)
    }

    /**
     * Menyusun ringkasan keuangan dalam bahasa Indonesia untuk dipakai sebagai
     * konteks asisten AI. Memakai data dari database, atau state jika database
     * belum tersedia.
     */
    suspend fun buildAiContext(): String {
        fun rp(value: Long): String = formatRupiah(value)

        val dao = database?.appDao()
        // With no database, or when the DAO returns null or its flow completes empty, the
        // in-memory state is used. firstOrNull suspends until the first emission.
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
        // Calendar.MONTH is zero-based. LaporanBulanan.bulanDari must return the same (year,
        // month) shape for the comparison to match.
        val bulanIni = now.get(Calendar.YEAR) to now.get(Calendar.MONTH)
        val trxBulanIni = allTransactions.filter { LaporanBulanan.bulanDari(it.date) == bulanIni }

        val totalMasuk = trxBulanIni.filter { !it.isExpense }.sumOf { it.amount }
        val totalKeluar = trxBulanIni.filter { it.isExpense }.sumOf { it.amount }

        val keluarPerKategori = trxBulanIni.filter { it.isExpense }
            .groupBy { it.category }
            .map { it.key to it.value.sumOf { t -> t.amount } }
            .sortedByDescending { it.second }

        val keluarPerAkun = trxBulanIni.filter { it.isExpense }
            .groupBy { it.account }
            .map { it.key to it.value.sumOf { t -> t.amount } }
            .sortedByDescending { it.second }

        val tagihanBelumBayar = allAgendas.filter { it.isBill && !it.isBillPaid }
        val today = Calendar.getInstance()
        val todayIso = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today.time)
        val todayDisplay = SimpleDateFormat("dd-MM-yyyy", Locale("id", "ID")).format(today.time)
        // Agenda dates are matched in ISO form, in day-first form, or against the literal "Hari
        // ini".
        val agendaHariIni = allAgendas.filter {
            !it.isCompleted &&
                (nd3.i(it.date, todayIso) || nd3.i(it.date, todayDisplay) || it.date.contains("Hari ini", ignoreCase = true))
        }

        val sb = StringBuilder()
        sb.appendLine("Bulan ini — pemasukan: ${rp(totalMasuk)}, pengeluaran: ${rp(totalKeluar)}.")
        // The remainder can go negative. For example, a budget of 2,000,000 with 2,500,000 spent
        // gives -500,000. A budget of 0 shows minus the full spending.
        sb.appendLine("Anggaran bulanan: ${rp(budget)}, terpakai ${rp(totalKeluar)}, sisa ${rp(budget - totalKeluar)}.")
        if (accounts.isNotEmpty()) {
            sb.appendLine("Sumber dana: ${accounts.joinToString(", ") { it.name }}.")
        }
        if (keluarPerKategori.isNotEmpty()) {
            // Because the list is sorted descending, take(8) keeps the eight largest categories.
            sb.appendLine("Pengeluaran per kategori: ${keluarPerKategori.take(8).joinToString(", ") { (cat, jml) -> "$cat ${rp(jml)}" }}.")
        }
        if (keluarPerAkun.isNotEmpty()) {
            sb.appendLine("Pengeluaran per sumber dana: ${keluarPerAkun.take(8).joinToString(", ") { (acc, jml) -> "$acc ${rp(jml)}" }}.")
        }
        if (tagihanBelumBayar.isNotEmpty()) {
            sb.appendLine("Tagihan belum dibayar: ${tagihanBelumBayar.joinToString(", ") { "${it.title} ${rp(it.amount)}" }}.")
        }
        if (agendaHariIni.isNotEmpty()) {
            sb.appendLine("Agenda hari ini: ${agendaHariIni.joinToString(", ") { "${it.timeStart} ${it.title}" }}.")
        }
        sb.appendLine("Jumlah transaksi bulan ini: ${trxBulanIni.size} (total tercatat ${allTransactions.size}).")
        // trim drops the trailing newline left by the last appendLine.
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

        // The millisecond timestamp plus a UUID keeps ids distinct even within the same
        // millisecond.
        val newLog = NotificationLogItem(
            id = "notif-${System.currentTimeMillis()}-${UUID.randomUUID()}",
            packageName = packageName,
            appName = appName,
            title = title,
            text = text,
            timeReceived = "Baru saja",
            isApproved = true,
            statusText = "Disetujui otomatis: ${if (isExpense) "pengeluaran" else "pemasukan"} ${formatRupiah(amount)} • $account",
            status = "DISETUJUI",
            kind = if (isExpense) "PENGELUARAN" else "PEMASUKAN",
            amount = amount,
            category = category,
            merchant = merchant,
            account = account
        )

        // New logs are prepended, so the list stays newest first. Auto-recorded logs skip
        // approvePending and are already approved.
        updateNotificationLogs(listOf(newLog) + _notificationLogs.value)
    }
}
