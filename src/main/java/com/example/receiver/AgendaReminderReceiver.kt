/*
 * Receives an agenda reminder broadcast and, unless the stored agenda_reminder preference is
 * switched off, passes the intent's title, start time and location to NotificationPermissionHelper
 * to show a notification.
 */
package com.example.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.data.NotificationPermissionHelper

class AgendaReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
        // The preference defaults to true, so reminders show until the user turns them off.
        if (!prefs.getBoolean("agenda_reminder", true)) return

        // A missing title becomes "Agenda" and a missing start time an empty string, while
        // location may stay null.
        val title = intent.getStringExtra("agenda_title") ?: "Agenda"
        val timeStart = intent.getStringExtra("agenda_time_start") ?: ""
        val location = intent.getStringExtra("agenda_location")
        NotificationPermissionHelper.sendAgendaReminderNotification(context, title, timeStart, location)
    }
}
