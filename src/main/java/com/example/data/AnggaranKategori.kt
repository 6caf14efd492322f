package com.example.data

import android.content.Context
import com.example.model.CategoryBudget
import com.example.model.TransactionItem
import com.example.work.LaporanBulanan
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Batas anggaran bulanan per kategori, disimpan di preferensi aplikasi ("budget_kategori").
 */
object AnggaranKategori {
    private const val KEY = "budget_kategori"

    val DAFTAR = listOf(
        "Makanan & Minuman", "Transportasi", "Belanja", "Hiburan",
        "Tagihan", "Kesehatan", "Pendidikan", "Lainnya"
    )

    // Kategori -> batas per bulan (Rupiah). Kategori tanpa batas tidak ada di peta.
    private val _limit = MutableStateFlow<Map<String, Long>>(emptyMap())
    val limit: StateFlow<Map<String, Long>> = _limit.asStateFlow()

    private fun prefsOf(context: Context) =
        context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)

    fun muat(context: Context?) {
        val raw = context?.let { prefsOf(it).getString(KEY, null) } ?: return
        try {
            val obj = JSONObject(raw)
            _limit.value = obj.keys().asSequence().associateWith { obj.optLong(it) }.filterValues { it > 0L }
        } catch (e: Exception) {
        }
    }

    /** Batas 0 atau kurang menghapus batas kategori itu. */
    fun atur(context: Context, nama: String, batas: Long) {
        val kategori = normal(nama)
        val baru = if (batas > 0L) _limit.value + (kategori to batas) else _limit.value - kategori
        _limit.value = baru
        prefsOf(context).edit().putString(KEY, JSONObject(baru).toString()).apply()
    }

    fun clearAll(context: Context) {
        _limit.value = emptyMap()
        prefsOf(context).edit().remove(KEY).apply()
    }

    /** Nama kategori bebas (mis. dari AI: "Tagihan & Utilitas") ke salah satu kunci [DAFTAR]. */
    fun normal(kategori: String): String {
        val k = kategori.trim().lowercase()
        DAFTAR.firstOrNull { it.lowercase() == k }?.let { return it }
        return when {
            k.contains("makan") || k.contains("minum") || k.contains("kuliner") -> "Makanan & Minuman"
            k.contains("transport") || k.contains("bensin") || k.contains("parkir") -> "Transportasi"
            k.contains("belanja") -> "Belanja"
            k.contains("hiburan") -> "Hiburan"
            k.contains("tagihan") || k.contains("utilitas") || k.contains("listrik") || k.contains("pulsa") -> "Tagihan"
            k.contains("sehat") || k.contains("obat") -> "Kesehatan"
            k.contains("pendidikan") || k.contains("sekolah") -> "Pendidikan"
            else -> "Lainnya"
        }
    }

    private fun bulanIni(): Pair<Int, Int> {
        val c = Calendar.getInstance()
        return c.get(Calendar.YEAR) to c.get(Calendar.MONTH)
    }

    // Pengeluaran per kategori; periode (tahun, bulan 0-based) null = semua transaksi.
    private fun terpakai(items: List<TransactionItem>, periode: Pair<Int, Int>?): Map<String, Long> =
        items.filter { it.isExpense && (periode == null || LaporanBulanan.bulanDari(it.date) == periode) }
            .groupBy { normal(it.category) }
            .mapValues { (_, list) -> list.sumOf { it.amount } }

    fun terpakaiBulanIni(items: List<TransactionItem>): Map<String, Long> = terpakai(items, bulanIni())

    private fun susun(terpakai: Map<String, Long>, limits: Map<String, Long>): List<CategoryBudget> =
        DAFTAR.filter { (limits[it] ?: 0L) > 0L }
            .map { CategoryBudget(it, limits.getValue(it), terpakai[it] ?: 0L) }

    /** Kategori berbatas dengan pemakaian bulan [month] (0-based) tahun [year]; tanpa keduanya bulan ini. */
    fun ringkasan(items: List<TransactionItem>, limits: Map<String, Long>, month: Int? = null, year: Int? = null): List<CategoryBudget> =
        susun(terpakai(items, if (month != null && year != null) year to month else bulanIni()), limits)

    fun ringkasanDariTransaksi(items: List<TransactionItem>, limits: Map<String, Long>): List<CategoryBudget> =
        susun(terpakai(items, null), limits)

    /**
     * Setelah pengeluaran baru: notifikasi bila pemakaian kategori bulan ini mencapai 80% batasnya.
     */
    fun cekPeringatan(context: Context?, kategori: String, items: List<TransactionItem>) {
        val ctx = context ?: return
        val nama = normal(kategori)
        val batas = _limit.value[nama] ?: return
        val pakai = terpakaiBulanIni(items)[nama] ?: 0L
        if (pakai * 100 < batas * 80) return
        NotificationPermissionHelper.sendLowBalanceNotification(ctx, "anggaran $nama", (batas - pakai).coerceAtLeast(0L))
    }
}
