package com.example.work

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.workDataOf
import java.time.LocalDate
import java.util.Calendar

/**
 * Slot PAGI (AI) dipicu oleh salah satu/keduanya:
 *  • BANGUN — hp dibuka lagi setelah layar mati cukup lama (≥ jam diam).
 *  • JAM    — berdasarkan jam.
 *
 * Rantai mode BANGUN:
 *  1. layar MATI → catat waktu terakhir hp dipakai (tandai hp_terbuka=false).
 *  2. USER_PRESENT = hp dibuka. Kalau jeda sejak catatan ≥ jam diam dan jam sekarang
 *     03–12 → enqueue laporan PAGI (hanya bila interval digest = 0).
 * Tiap pagi dicap `pagi_terakhir` agar cuma 1× per hari.
 */
object PemicuBangun {

    private const val PREF = "aturai_prefs"
    private const val K_TERAKHIR = "pagi_terakhir"
    private const val K_HPTERBUKA = "hp_terbuka"
    private const val K_PEMICU = "pagi_pemicu"
    private const val K_JAM_DIAM = "pagi_jam_diam"

    // Waktu terakhir hp dipakai (persist).
    private const val K_HP_DIPAKAI = "hp_terakhir_dipakai"

    const val BANGUN = "bangun"
    const val JAM = "jam"
    const val KEDUANYA = "keduanya"

    private fun Context.prefs(): SharedPreferences = applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    private fun hariIni() = LocalDate.now().toString()

    fun pemicu(c: Context): String = c.prefs().getString(K_PEMICU, KEDUANYA) ?: KEDUANYA
    fun setPemicu(c: Context, v: String) { c.prefs().edit().putString(K_PEMICU, v).apply() }
    fun jamDiam(c: Context): Int = c.prefs().getInt(K_JAM_DIAM, 5)
    /**
     * Stored hours stay within 1–12, so 0 becomes 1 and 20 becomes 12. Reading falls back to 5.
     */
    fun setJamDiam(c: Context, v: Int) { c.prefs().edit().putInt(K_JAM_DIAM, v.coerceIn(1, 12)).apply() }
    /**
     * Any stored value other than JAM, including an unknown one, enables the wake trigger.
     */
    fun pakaiBangun(c: Context) = pemicu(c) != JAM
    fun pakaiJam(c: Context) = pemicu(c) != BANGUN

    /** Sudah kirim slot pagi hari ini? (cegah dobel, scoped per-hari) */
    fun sudahHariIni(c: Context): Boolean = c.prefs().getString(K_TERAKHIR, "") == hariIni()
    /**
     * The stamp is the local ISO date, so the once-per-day limit resets at local midnight.
     */
    fun tandaiHariIni(c: Context) { c.prefs().edit().putString(K_TERAKHIR, hariIni()).apply() }

    /** Sapaan berdasarkan jam: pagi/siang/sore/malam (04-11 pagi; 11-15 siang; 15-18 sore; lainnya malam). */
    fun sapaan(jam: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)): String = when (jam) {
        in 4..10 -> "Selamat pagi"
        in 11..14 -> "Selamat siang"
        in 15..17 -> "Selamat sore"
        else -> "Selamat malam"
    }

    /** Receiver dinamis: catat layar mati, picu slot PAGI saat hp dibuka. */
    class Penerima(private val context: Context) {
        private val prefs = context.prefs()
        private var terdaftar = false

        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_USER_PRESENT -> hpDibuka()
                    Intent.ACTION_SCREEN_OFF -> layarMati()
                }
            }
        }

        /** USER_PRESENT = benar-benar BUKA hp. */
        private fun hpDibuka() {
            // Kapan hp terakhir dipakai (dicatat saat layar mati).
            val dipakai = prefs.getLong(K_HP_DIPAKAI, 0L)
            // This is written before the early returns, so the next screen-off always records a
            // time.
            prefs.edit().putBoolean(K_HPTERBUKA, true).apply() // ditangkap bila layar nanti mati
            // A value of 0 means no screen-off has been recorded yet, so the idle time is unknown.
            if (dipakai <= 0L) return
            // This reads the same key as the digest interval in AiScheduler. Only the
            // morning/evening mode uses this trigger.
            if (prefs.getInt("digest_interval_hours", 0) != 0) return
            if (!pakaiBangun(context) || sudahHariIni(context)) return
            val delta = System.currentTimeMillis() - dipakai
            // The product is a Long. With the default of 5 hours, the idle threshold is 18,000,000
            // ms.
            if (delta < jamDiam(context) * 3_600_000L) return
            // Hanya jam 03–12: kirim slot PAGI, sertakan [dipakai] sebagai "sejak".
            val jamSekarang = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            // The range is inclusive, so an unlock at 12:59 still counts.
            if (jamSekarang !in 3..12) return
            // The day is stamped before enqueueing, so further unlocks today return early at the
            // check above.
            tandaiHariIni(context)
            // Sekali-jalan, unik per nama.
            val builder = OneTimeWorkRequest.Builder(AiDigestWorker::class.java)
            builder.setInputData(workDataOf("slot" to "PAGI", "bangun" to true, "sejak" to dipakai))
            builder.setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            val req = builder.build()
            AiScheduler.workManager(context).enqueueUniqueWork("ai_digest_bangun", ExistingWorkPolicy.REPLACE, req)
        }

        /** Layar mati: catat waktu terakhir hp dipakai bila sebelumnya terbuka. */
        private fun layarMati() {
            // Only the first screen-off after an unlock moves the timestamp. Idle time is
            // therefore measured from the last real use, not from later screen-on/off cycles
            // without an unlock.
            if (prefs.getBoolean(K_HPTERBUKA, false)) {
                prefs.edit().putLong(K_HP_DIPAKAI, System.currentTimeMillis())
                    .putBoolean(K_HPTERBUKA, false).apply()
            }
        }

        fun daftar() {
            // This prevents registering the same receiver twice.
            if (terdaftar) return
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            // Daftarkan receiver dinamis sesuai versi API.
            runCatching {
                ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                // The flag is set only if registration did not throw, so lepas() will not try to
                // unregister a receiver that was never registered.
                terdaftar = true
            }
            // On first use the phone counts as open, so the first screen-off records a usage time.
            if (!prefs.contains(K_HPTERBUKA)) prefs.edit().putBoolean(K_HPTERBUKA, true).apply()
        }

        fun lepas() {
            if (!terdaftar) return
            // An unregister failure is swallowed, and the flag is cleared anyway.
            runCatching { context.unregisterReceiver(receiver) }
            terdaftar = false
        }
    }
}
