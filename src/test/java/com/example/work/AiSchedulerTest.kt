package com.example.work

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiSchedulerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)

    /** The live works under [name], each with the "slot" its worker will read. */
    private fun slots(name: String): List<String?> {
        val wm = AiScheduler.workManager(context) as WorkManagerImpl
        val ids = wm.getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }.map { it.id }
        // Room refuses the main thread.
        return Executors.newSingleThreadExecutor().submit(Callable {
            ids.map { wm.workDatabase.workSpecDao().getWorkSpec(it.toString())!!.input.getString("slot") }
        }).get()
    }

    @Test
    fun ensureScheduledFollowsTheDigestInterval() {
        AiScheduler.ensureScheduled(context)
        assertEquals(listOf("PAGI"), slots("ai_digest_PAGI"))
        assertEquals(listOf("MALAM"), slots("ai_digest_MALAM"))
        assertEquals(1, slots("laporan_bulanan").size)

        prefs.edit().putInt("digest_interval_hours", 6).commit()
        AiScheduler.ensureScheduled(context)
        assertEquals(listOf("INTERVAL"), slots("ai_digest_INTERVAL"))
        assertTrue(slots("ai_digest_PAGI").isEmpty() && slots("ai_digest_MALAM").isEmpty())

        prefs.edit().putInt("digest_interval_hours", -1).commit()
        AiScheduler.ensureScheduled(context)
        assertTrue(slots("ai_digest_INTERVAL").isEmpty())
        assertEquals(1, slots("laporan_bulanan").size)
    }

    @Test
    fun unlockAfterIdleHoursEnqueuesTheWakeDigestOncePerDay() {
        val asli = TimeZone.getDefault()
        // A zone where it is now 08:00-08:59, inside the 03-12 window of the wake trigger.
        val jamUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 8 - jamUtc)))
        try {
            val penerima = PemicuBangun.Penerima(context).also { it.daftar() }
            prefs.edit().putLong("hp_terakhir_dipakai", System.currentTimeMillis() - 4 * 3_600_000L).commit()
            context.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("4 idle hours are below the default 5", slots("ai_digest_bangun").isEmpty())

            prefs.edit().putLong("hp_terakhir_dipakai", System.currentTimeMillis() - 6 * 3_600_000L).commit()
            context.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("PAGI"), slots("ai_digest_bangun"))
            assertTrue(PemicuBangun.sudahHariIni(context))
            penerima.lepas()
        } finally {
            TimeZone.setDefault(asli)
        }
    }
}
