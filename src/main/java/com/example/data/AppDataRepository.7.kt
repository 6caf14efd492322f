package com.example.data

import android.content.Context
import com.example.data.ai.GeminiApiService
import com.example.data.db.AgendaEntity
import com.example.data.db.AppDatabase
import com.example.model.AccountItem
import com.example.model.AgendaItem
import com.example.model.AiInsightItem
import com.example.model.TransactionSource
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import unnamed.FlowEntry

class AppDataRepository {
    private var appContext: Context? = null

    // ---------- Database ----------
    var database: AppDatabase? = null
        private set
    /**
     * SupervisorJob keeps one failed database write from cancelling later launches.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _balance = MutableStateFlow(0L)
    private val _expense = MutableStateFlow(0L)
    private val _accounts = MutableStateFlow<List<AccountItem>>(emptyList())
    private val _blockedKeywords = MutableStateFlow<List<String>>(emptyList())
    private val _agendas = MutableStateFlow<List<AgendaItem>>(emptyList())
    private val _upcomingBillPaid = MutableStateFlow(false)
    private val _insights = MutableStateFlow(AiInsightItem(
        id = "ins-1", title = "Komposisi dan Arus Kas",
        bulletPoints = listOf(
            FlowEntry("Aset bersih Rp 45.738.900 terbagi pelan di: Bank Jago (53%) dan Saham (9%).", "(Keuangan)"),
            FlowEntry("Agenda sinkron harian: 2 tugas tadi selesai dikerjakan rapi tepat waktu.", "(Agenda)"),
            FlowEntry("Profil Andi terpantau stabil, aset investasi pelan-pelan nambah terus!", "(Profil)")
        ),
        timeLabel = "Baru saja", isDoneLabel = false
    ))

    fun removeAccount(context: Context, accountId: String) {
        _accounts.value = _accounts.value.filter { it.id != accountId }
        saveAccountsToPrefs(context)
    }

    fun removeBlockedKeyword(context: Context, word: String) {
        // Removes every stored variant of the word, whatever its letter case.
        _blockedKeywords.value = _blockedKeywords.value.filter { !it.equals(word, ignoreCase = true) }
        simpanBlokirKata(context)
    }

    fun payBill(agendaId: String) {
        val currentList = _agendas.value
        val updatedList = currentList.map { a ->
            if (a.id == agendaId) {
                // An agenda without billAmount is charged 350000.
                val nominal = a.billAmount ?: 350000L
                val paidAgenda = a.copy(isCompleted = true, isBillPaid = true, completedAt = System.currentTimeMillis())
                // The reminder is cancelled only once appContext is set; before that this does
                // nothing.
                appContext?.let { AgendaReminderScheduler.cancel(it, paidAgenda.id) }
                addTransaction(
                    title = "Pembayaran ${a.title}",
                    category = "Tagihan Agenda • ${a.category}",
                    amount = nominal,
                    isExpense = true,
                    account = akunDefault(),
                    emoji = "Tagihan & Utilitas",
                    source = TransactionSource.MANUAL,
                    transactionTime = "Agenda • Auto-Sync"
                )
                // The database write runs later on the IO scope. The in-memory list is updated
                // right away, and without a database only memory changes.
                database?.let { db ->
                    repositoryScope.launch { dao(db).updateAgenda(AgendaEntity.fromModel(paidAgenda)) }
                }
                paidAgenda
            } else {
                a
            }
        }
        _agendas.value = updatedList
        // Runs after the new list is published, so it sees the just-paid agenda.
        cleanupCompletedAgendas()
    }

    /** Waktu akhir agenda dalam milidetik; tanpa jam yang terbaca dipakai 23:59:59 hari itu. */
    fun parseAgendaEndTimeMillis(dateStr: String, timeEndStr: String): Long? {
        // An unparseable date yields null rather than a guessed time.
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

    fun payUpcomingIndiHome() {
        // Guard makes repeat calls no-ops, so the 350000 is deducted only once.
        if (_upcomingBillPaid.value) return
        _upcomingBillPaid.value = true
        _balance.value -= 350000L
        _expense.value += 350000L
        addTransaction(
            title = "IndiHome Fiber 50 Mbps",
            category = "Utilitas Rumah",
            amount = 350000L,
            isExpense = true,
            account = akunDefault(),
            emoji = "Tagihan",
            source = TransactionSource.MANUAL,
            transactionTime = "Manual • Pembayaran Tagihan"
        )
    }

    /** Generate ringkasan/insight keuangan+agenda pakai Gemini dan simpan sebagai insight terbaru. */
    suspend fun refreshAiInsight(): Boolean {
        return try {
            val context = buildAiContext()
            val prompt = "Berdasarkan DATA pengguna berikut, buat ringkasan keuangan & agenda singkat. " +
                    "Keluarkan HANYA JSON tanpa markdown: {\"title\":\"\",\"points\":[{\"text\":\"\",\"tag\":\"\"}]}. " +
                    "title = 1 kalimat insight utama. points = 2 sampai 4 butir temuan penting; text ringkas, " +
                    "tag = label sumber singkat (mis. Keuangan, Anggaran, Agenda, Tagihan). Jangan mengarang angka; pakai DATA.\n\nDATA:\n$context"
            val raw = GeminiApiService.getInstance().generateText(prompt) ?: return false
            // The model may wrap its JSON in markdown code fences. They are stripped first,
            // because JSONObject throws on them and the whole refresh would return false.
            val cleaned = raw.replace("```json", "").replace("```", "").trim()
            val obj = JSONObject(cleaned)
            val title = obj.optString("title", "Ringkasan AI")
            val points = mutableListOf<FlowEntry>()
            val arr = obj.optJSONArray("points")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val p = arr.optJSONObject(i) ?: continue
                    val text = p.optString("text", "")
                    // Blank texts are dropped. A missing tag becomes "AI", and tags are wrapped in
                    // parentheses like the default insight's tags.
                    if (text.isNotBlank()) points.add(FlowEntry(text, "(" + p.optString("tag", "AI") + ")"))
                }
            }
            // An insight never has an empty bullet list. If the model gives no usable points, the
            // title becomes the only bullet, tagged "(AI)".
            if (points.isEmpty()) points.add(FlowEntry(title, "(AI)"))
            val item = AiInsightItem(
                id = "ins-" + System.currentTimeMillis() + "-" + UUID.randomUUID(),
                title = title, bulletPoints = points, timeLabel = "Baru saja", isDoneLabel = false
            )
            _insights.value = item
            // Simpan juga ke digest di prefs ("ai_digest").
            try {
                appContext?.let {
                    val obj = JSONObject().put("title", title)
                    val arr = JSONArray()
                    for (fe in points) arr.put(JSONObject().put("t", fe.text).put("s", fe.tag))
                    obj.put("bullets", arr)
                    prefsOf(it).edit().putString("ai_digest", obj.toString()).apply()
                }
            } catch (_: Exception) {}
            true
        } catch (e: Exception) {
            false
        }
    }
}
