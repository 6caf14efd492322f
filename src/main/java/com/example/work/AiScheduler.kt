package com.example.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.startup.AppInitializer
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import androidx.work.workDataOf
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Penjadwal pusat: satu tempat mengatur worker AI & laporan agar tidak
 * dobel/bentrok.
 *
 *  • Interval = 0 (atau tidak di-set) → dua worker periodik 24 jam (pagi & malam).
 *  • Interval > 0 → satu worker periodik tiap N jam.
 *  • Interval < 0 (= mati) → semua worker auto dibatalkan.
 *
 * KEEP untuk penjadwalan biasa (hanya di-enqueue kalau belum ada), UPDATE bila [force].
 */
object AiScheduler {

    /** Constraint bersama semua worker AI. */
    private val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * Each call reschedules the monthly report, whatever the interval, so it runs even when the AI
     * digest is off.
     */
    fun ensureScheduled(context: Context, force: Boolean = false) {
        val wm = workManager(context)
        // KEEP leaves an existing request untouched, so repeated calls do not reset its timing.
        // UPDATE replaces it only when forced.
        val policy = if (force) ExistingPeriodicWorkPolicy.UPDATE else ExistingPeriodicWorkPolicy.KEEP
        LaporanBulanan.jadwalkan(context)
        val h = intervalHours(context)
        when {
            h < 0 -> {
                // OFF — batalkan semua worker auto.
                wm.cancelUniqueWork("ai_digest_PAGI"); wm.cancelUniqueWork("ai_digest_MALAM"); wm.cancelUniqueWork("ai_digest_INTERVAL")
            }
            h == 0 -> {
                // The other mode's work is cancelled after the new one is enqueued, so switching
                // modes leaves only one set of digest workers.
                scheduleSlot(context, "PAGI", policy)
                scheduleSlot(context, "MALAM", policy)
                wm.cancelUniqueWork("ai_digest_INTERVAL")
            }
            else -> {
                scheduleInterval(context, h, policy)
                wm.cancelUniqueWork("ai_digest_PAGI"); wm.cancelUniqueWork("ai_digest_MALAM")
            }
        }
    }

    /** Interval (jam) dari prefs: <0 = OFF, 0 = pagi/malam, >0 = N-jam. */
    private fun intervalHours(context: Context): Int = try {
        (context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
            .getInt("digest_interval_hours", 0))
    } catch (_: Exception) { 0 }

    /** ms dari sekarang sampai jam [hour]:00 berikutnya (besok kalau sudah lewat). */
    private fun millisUntilNext(hour: Int): Long {
        val now = Calendar.getInstance()
        val next = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            // A time equal to now counts as passed. At 08:30 with hour 7, the target is tomorrow
            // 07:00, which is 81,000,000 ms away.
            if (timeInMillis <= now.timeInMillis) add(Calendar.DAY_OF_MONTH, 1)
        }
        return next.timeInMillis - now.timeInMillis
    }

    /** Periodik tiap N jam (minimal 1 jam). */
    fun scheduleInterval(context: Context, hours: Int, policy: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.UPDATE) {
        // Zero or negative hours become 1, so a bad value cannot reach the builder.
        val h = if (hours < 1) 1 else hours
        val builder = PeriodicWorkRequest.Builder(AiDigestWorker::class.java, h.toLong(), TimeUnit.HOURS)
        builder.setInputData(workDataOf("slot" to "INTERVAL"))
        builder.setConstraints(constraints)
        val req = builder.build()
        workManager(context).enqueueUniquePeriodicWork("ai_digest_INTERVAL", policy, req)
    }

    /** Periodik 24 jam per-slot pada jam [PAGI=07 / lainnya=20]. */
    fun scheduleSlot(context: Context, slot: String, policy: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.UPDATE) {
        // Any slot other than PAGI runs at 20:00.
        val hour = if (slot == SLOT_PAGI) 7 else 20
        val initial = millisUntilNext(hour)
        val builder = PeriodicWorkRequest.Builder(AiDigestWorker::class.java, 24L, TimeUnit.HOURS)
        builder.setInitialDelay(initial, TimeUnit.MILLISECONDS)
        builder.setInputData(workDataOf("slot" to slot))
        builder.setConstraints(constraints)
        val req = builder.build()
        workManager(context).enqueueUniquePeriodicWork("ai_digest_$slot", policy, req)
    }

    /**
     * WorkManager, started through androidx.startup the first time the app schedules (no startup
     * provider is merged into the app's manifest). Later calls return the same instance.
     */
    fun workManager(context: Context): WorkManager =
        AppInitializer.getInstance(context.applicationContext).initializeComponent(WorkManagerInitializer::class.java)

    const val SLOT_PAGI = "PAGI"
    const val SLOT_MALAM = "MALAM"
    const val SLOT_INTERVAL = "INTERVAL"
}
