package com.example.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.example.data.db.AppDatabase
import com.example.model.AgendaItem
import com.example.receiver.AgendaReminderReceiver
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Satu alarm exact per agenda (kode permintaan = hash id), diarahkan ke [AgendaReminderReceiver].
 */
object AgendaReminderScheduler {

    // Bentuk tanggal yang ditulis aplikasi: ISO, "dd MMM yyyy" (Indonesia/Inggris) dan "dd-MM-yyyy".
    private val POLA_TANGGAL = listOf(
        "yyyy-MM-dd" to Locale.US,
        "dd MMM yyyy" to Locale("id", "ID"),
        "dd MMM yyyy" to Locale.US,
        "dd-MM-yyyy" to Locale.US
    )

    /** Tanggal agenda sebagai Calendar (jam 00:00), atau null bila tak terbaca. */
    fun parseDate(date: String): Calendar? {
        val teks = date.trim()
        val cal = Calendar.getInstance()
        if (!teks.equals("Hari ini", ignoreCase = true)) {
            val waktu = POLA_TANGGAL.firstNotNullOfOrNull { (pola, locale) ->
                try {
                    SimpleDateFormat(pola, locale).apply { isLenient = false }.parse(teks)
                } catch (e: Exception) {
                    null
                }
            } ?: return null
            cal.time = waktu
        }
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal
    }

    private fun intent(context: Context): Intent =
        Intent(context, AgendaReminderReceiver::class.java).setAction("com.example.AGENDA_REMINDER")

    /**
     * Pasang (atau ganti) alarm agenda: sebelum jam mulai sebanyak menit/jam pada reminderNote,
     * bawaan 15 menit; "H-N (N Hari Sebelum • 09:00 WIB)" berbunyi N hari sebelumnya pada jam itu.
     * Agenda selesai, tanpa jam terbaca, atau yang waktunya lewat tidak dipasang.
     */
    fun schedule(context: Context, agenda: AgendaItem) {
        cancel(context, agenda.id)
        if (agenda.isCompleted) return
        val cal = parseDate(agenda.date) ?: return
        val jam = Regex("(\\d{1,2})[:.](\\d{2})").find(agenda.timeStart) ?: return
        cal.set(Calendar.HOUR_OF_DAY, jam.groupValues[1].toInt())
        cal.set(Calendar.MINUTE, jam.groupValues[2].toInt())
        val jeda = Regex("(\\d+)\\s*(menit|jam)", RegexOption.IGNORE_CASE).find(agenda.reminderNote)
        val menit = jeda?.let { m ->
            m.groupValues[1].toInt() * (if (m.groupValues[2].equals("jam", ignoreCase = true)) 60 else 1)
        } ?: 15
        val hari = Regex("(\\d+)\\s*hari", RegexOption.IGNORE_CASE).find(agenda.reminderNote)
        val pada = if (hari == null) cal.timeInMillis - menit * 60_000L else {
            cal.add(Calendar.DAY_OF_MONTH, -hari.groupValues[1].toInt())
            Regex("(\\d{1,2})[:.](\\d{2})").find(agenda.reminderNote)?.let { j ->
                cal.set(Calendar.HOUR_OF_DAY, j.groupValues[1].toInt())
                cal.set(Calendar.MINUTE, j.groupValues[2].toInt())
            }
            cal.timeInMillis
        }
        if (pada <= System.currentTimeMillis()) return

        val pi = PendingIntent.getBroadcast(
            context, agenda.id.hashCode(),
            intent(context)
                .putExtra("agenda_title", agenda.title)
                .putExtra("agenda_time_start", agenda.timeStart)
                .putExtra("agenda_location", agenda.locationOrLink),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // Tanpa izin alarm exact (Android 12+) alarm tetap dipasang, hanya tidak tepat menit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pada, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pada, pi)
        }
    }

    fun cancel(context: Context, agendaId: String) {
        val pi = PendingIntent.getBroadcast(
            context, agendaId.hashCode(), intent(context),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        context.getSystemService(AlarmManager::class.java)?.cancel(pi)
        pi.cancel()
    }

    /** Pasang ulang alarm semua agenda yang belum selesai dari database (mis. setelah HP restart). */
    fun rescheduleAll(context: Context) {
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            AppDatabase.getDatabase(appContext).appDao().getAllAgendas().first()
                .map { it.toModel() }
                .filter { !it.isCompleted }
                .forEach { schedule(appContext, it) }
        }
    }
}
