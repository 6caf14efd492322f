package com.example.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.data.AgendaReminderScheduler

/**
 * Mendengarkan [Intent.ACTION_BOOT_COMPLETED] (dan varian QUICKBOOT_POWERON) untuk reschedule alarm
 * agenda user setelah HP restart (alarm exact di-clear di setiap restart).
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any of these three boot actions reschedules every agenda alarm. All other actions are
        // ignored.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == "android.intent.action.QUICKBOOT_POWERON" ||
            intent.action == "com.htc.intent.action.QUICKBOOT_POWERON") {
            AgendaReminderScheduler.rescheduleAll(context)
        }
    }
}
