/*
 * Checks two broadcast receivers under Robolectric, reading their results from the notification
 * and alarm shadows. The reminder test sends the same intent to AgendaReminderReceiver twice, once
 * with the "agenda_reminder" preference off and once on. The empty list after the first call and
 * the single notification after the second show that the setting is read on every call. The boot
 * test stores one open agenda and one completed agenda for tomorrow in Room, then fires
 * BootReceiver. It then polls the alarm shadow, because the alarms are set after onReceive has
 * already returned.
 */
package com.example.receiver

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.AgendaEntity
import com.example.data.db.AppDatabase
import com.example.model.AgendaItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun agendaReminderPostsUnlessAgendaRemindersAreOff() {
        val intent = Intent(context, AgendaReminderReceiver::class.java)
            .putExtra("agenda_title", "Rapat Tim").putExtra("agenda_time_start", "10:00").putExtra("agenda_location", "Kantor")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // commit() writes at once, unlike apply(), so the receiver called on the next line already
        // reads the new value.
        context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit().putBoolean("agenda_reminder", false).commit()
        AgendaReminderReceiver().onReceive(context, intent)
        assertTrue(notifications.allNotifications.isEmpty())

        context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit().putBoolean("agenda_reminder", true).commit()
        AgendaReminderReceiver().onReceive(context, intent)
        // single() fails if the call made while the setting was off posted anything, or if this
        // call posted more than once.
        val posted = notifications.allNotifications.single()
        assertEquals("agenda_reminder", posted.channelId)
        // "android.text" is the extras key for a notification's content text. The expected
        // sentence joins the title, start time and location from the intent's three extras.
        assertTrue(posted.extras.getString("android.text")!!.contains("Rapat Tim\" dijadwalkan pukul 10:00 di Kantor"))
    }

    @Test
    fun bootRearmsTheAlarmsOfUndoneStoredAgendas() {
        // Tomorrow's date in yyyy-MM-dd: 86,400,000 ms is one day. Putting both agendas in the
        // future leaves only their completed flag to tell them apart.
        val besok = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + 86_400_000L))
        runBlocking {
            AppDatabase.getDatabase(context).appDao().insertAgendas(listOf(
                AgendaEntity.fromModel(AgendaItem("a1", "Rapat", "Kerja", besok, "10:00", "11:00")),
                AgendaEntity.fromModel(AgendaItem("a2", "Selesai", "Kerja", besok, "13:00", "14:00", isCompleted = true))
            ))
        }
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        val until = System.currentTimeMillis() + 5_000
        // Polls for the first alarm every 20 ms for up to five seconds, because the rearm reads
        // the database after onReceive returns.
        while (alarms.scheduledAlarms.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
        // This extra wait gives a second, unwanted alarm time to appear before the count is
        // checked.
        Thread.sleep(200)
        assertEquals(1, alarms.scheduledAlarms.size)
        // The PendingIntent shadow keeps the intent it wraps. Its title shows the alarm belongs to
        // the undone "Rapat", not to the completed "Selesai".
        assertEquals("Rapat", shadowOf(alarms.scheduledAlarms.single().operation).savedIntent.getStringExtra("agenda_title"))
    }
}
