/*
 * Builds a monthly report that compares one month's income, spending and agenda with the month
 * before, and keeps a history of reports in app preferences. buat reads every transaction and
 * agenda from Room and totals them per month through bulanDari. It asks GeminiApiService for
 * bullet points and falls back to its own summary lines when the reply has none. simpan writes the
 * result back through daftar, one report per month key. buatOtomatisBilaPerlu builds last month's
 * report only if no report for that month exists yet, and jadwalkan runs that check daily through
 * WorkManager.
 */
package com.example.work

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import com.example.data.AgendaReminderScheduler
import com.example.data.AppDataRepository
import com.example.data.ai.GeminiApiService
import com.example.data.db.AppDatabase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * Laporan bulanan: membandingkan keuangan & agenda sebulan dengan bulan sebelumnya. Riwayat
 * laporan disimpan di preferensi aplikasi ("laporan_bulanan"), kunci "YYYY-MM" (bulan 1-based).
 */
object LaporanBulanan {
    /**
     * Holds one JSON array string whose objects carry kunci, judul, poin, dibuat and
     * sampaiHariIni; daftar and simpan are the only readers and writers here.
     */
    private const val KEY = "laporan_bulanan"

    private fun prefsOf(context: Context) =
        context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)

    /** (tahun, bulan 0-based) dari tanggal yang ditulis aplikasi; null bila tak terbaca. */
    fun bulanDari(date: String): Pair<Int, Int>? {
        // Dates the scheduler cannot parse give null, and null never equals a period, so such
        // entries drop out of every monthly total.
        val c = AgendaReminderScheduler.parseDate(date) ?: return null
        return c.get(Calendar.YEAR) to c.get(Calendar.MONTH)
    }

    fun namaBulan(tahun: Int, bulan: Int): String {
        val c = Calendar.getInstance()
        // clear() resets every field, so only year, month and day 1 decide the formatted name; the
        // month argument is 0-based.
        c.clear()
        c.set(tahun, bulan, 1)
        return SimpleDateFormat("MMMM yyyy", Locale("id", "ID")).format(c.time)
    }

    /** Laporan tersimpan, terbaru dulu. */
    fun daftar(context: Context): List<LaporanBulananItem> {
        // A missing value reads as "[]" and an unparsable one as an empty array, so both give an
        // empty history.
        val arr = try { JSONArray(prefsOf(context).getString(KEY, "[]")) } catch (e: Exception) { JSONArray() }
        // Keys are zero-padded "YYYY-MM", so sorting them as strings descending puts the newest
        // month first.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
            val poin = o.optJSONArray("poin") ?: JSONArray()
            LaporanBulananItem(
                kunci = o.optString("kunci"),
                judul = o.optString("judul"),
                poin = (0 until poin.length()).map { poin.optString(it) },
                dibuat = o.optLong("dibuat"),
                sampaiHariIni = o.optBoolean("sampaiHariIni")
            )
        }.sortedByDescending { it.kunci }
    }

    private fun simpan(context: Context, item: LaporanBulananItem) {
        val arr = JSONArray()
        (daftar(context).filter { it.kunci != item.kunci } + item).forEach {
            arr.put(
                JSONObject().put("kunci", it.kunci).put("judul", it.judul).put("poin", JSONArray(it.poin))
                    .put("dibuat", it.dibuat).put("sampaiHariIni", it.sampaiHariIni)
            )
        }
        prefsOf(context).edit().putString(KEY, arr.toString()).apply()
    }

    /** Buat (atau ganti) laporan bulan [bulan] (0-based) tahun [tahun] dan simpan ke riwayat. */
    suspend fun buat(context: Context, tahun: Int, bulan: Int, sampaiHariIni: Boolean): LaporanBulananItem {
        val dao = AppDatabase.getDatabase(context).appDao()
        // first() takes one snapshot of each flow; later changes do not update a report already
        // built.
        val transaksi = dao.getAllTransactions().first().map { it.toModel() }
        val agenda = dao.getAllAgendas().first().map { it.toModel() }
        val rp = AppDataRepository.Companion::formatRupiah
        // The previous month wraps across the year: bulan 0 gives (tahun - 1, 11), and bulan 5
        // gives (tahun, 4).
        val lalu = if (bulan == 0) tahun - 1 to 11 else tahun to bulan - 1

        fun keluar(periode: Pair<Int, Int>) =
            transaksi.filter { it.isExpense && bulanDari(it.date) == periode }.sumOf { it.amount }
        val trx = transaksi.filter { bulanDari(it.date) == tahun to bulan }
        val masuk = trx.filter { !it.isExpense }.sumOf { it.amount }
        val keluarIni = keluar(tahun to bulan)
        val keluarLalu = keluar(lalu)
        // Sums this month's expenses per category and keeps the largest; with no expenses it is
        // null and listOfNotNull drops that line.
        val terbesar = trx.filter { it.isExpense }.groupBy { it.category }
            .map { it.key to it.value.sumOf { t -> t.amount } }.maxByOrNull { it.second }
        val agendaBulan = agenda.filter { bulanDari(it.date) == tahun to bulan }
        val tagihan = agendaBulan.filter { it.isBill && !it.isBillPaid }

        val lokal = listOfNotNull(
            "Pemasukan ${rp(masuk)}, pengeluaran ${rp(keluarIni)} (${namaBulan(lalu.first, lalu.second)}: ${rp(keluarLalu)}).",
            terbesar?.let { "Pengeluaran terbesar: ${it.first} ${rp(it.second)}." },
            "Agenda: ${agendaBulan.size} tercatat, ${agendaBulan.count { it.isCompleted }} selesai.",
            if (tagihan.isNotEmpty()) "Tagihan belum dibayar: ${tagihan.joinToString(", ") { it.title }}." else null
        )
        // The prompt asks for lines starting with "- ", which is the form the parsing below keeps.
        val prompt = "Kamu asisten keuangan AturAI. Bandingkan keuangan & agenda ${namaBulan(tahun, bulan)} " +
            "dengan bulan sebelumnya dari data berikut. Jawab 3-5 poin, tiap poin satu baris diawali \"- \".\n\n" +
            "Data: " + lokal.joinToString(" ")
        // Hanya baris berawalan "-" atau "•" dipakai; tanpa itu laporan memakai ringkasan lokal.
        val poinAi = runCatching { GeminiApiService.getInstance().generateText(prompt) }.getOrNull().orEmpty()
            .lines().map { it.trim() }.filter { it.startsWith("-") || it.startsWith("•") }
            .map { it.drop(1).trim() }.filter { it.isNotBlank() }

        val item = LaporanBulananItem(
            kunci = String.format(Locale.US, "%04d-%02d", tahun, bulan + 1),
            judul = "Laporan ${namaBulan(tahun, bulan)}",
            poin = poinAi.ifEmpty { lokal },
            dibuat = System.currentTimeMillis(),
            sampaiHariIni = sampaiHariIni
        )
        simpan(context, item)
        return item
    }

    /** Laporan bulan lalu dibuat sekali, pada hari pertama pemeriksaan di bulan berikutnya. */
    suspend fun buatOtomatisBilaPerlu(context: Context) {
        val c = Calendar.getInstance()
        c.set(Calendar.DAY_OF_MONTH, 1)
        c.add(Calendar.MONTH, -1)
        // Setting day 1 and stepping back one month yields last month, and in January that is
        // month 11 of the previous year.
        val kunci = String.format(Locale.US, "%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
        // Any stored report for that key, made by hand or automatically, stops a second automatic
        // build.
        if (daftar(context).none { it.kunci == kunci }) {
            buat(context, c.get(Calendar.YEAR), c.get(Calendar.MONTH), false)
        }
    }

    /** Pemeriksaan harian lewat [LaporanBulananWorker]; jadwal yang sudah ada dibiarkan. */
    fun jadwalkan(context: Context) {
        val req = PeriodicWorkRequest.Builder(LaporanBulananWorker::class.java, 1, TimeUnit.DAYS).build()
        // With KEEP, calling this again leaves an existing "laporan_bulanan" job and its timing as
        // they are.
        AiScheduler.workManager(context)
            .enqueueUniquePeriodicWork("laporan_bulanan", ExistingPeriodicWorkPolicy.KEEP, req)
    }
}
