/*
 * Builds and posts the app's local notifications, and checks or opens the notification-related
 * permission and settings screens. Each send method follows the same path. It gets the system
 * NotificationManager and returns early if that is missing, creates its own channel on Android O
 * and later, and composes the message text. It then takes a preconfigured builder from
 * createBuilder, whose large icon comes from getAppIconBitmap, and posts under a fixed or
 * hash-derived id. The permission checks and settings launchers are independent helpers, and the
 * object holds no state of its own.
 */
package com.example.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.example.R

object NotificationPermissionHelper {

    /**
     * Reports enabled only when app-level notifications are on and the POST_NOTIFICATIONS check
     * also passes; below API 33 that second check always returns true.
     */
    fun areNotificationsEnabled(context: Context): Boolean {
        val notificationManager = NotificationManagerCompat.from(context)
        return notificationManager.areNotificationsEnabled() && isPostNotificationsGranted(context)
    }

    /**
     * Returns the builder unbuilt so callers can chain their own title, text, style and priority.
     * On O and later the channel id must name a channel the caller has already created.
     */
    fun createBuilder(context: Context, channelId: String): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_aturai)
            .setColor(0xFF10B981.toInt())
        
        // When neither icon source can be rendered, the notification is posted without a large
        // icon.
        val logoBitmap = getAppIconBitmap(context)
        if (logoBitmap != null) {
            // Sebelum API 27, ikon besar diperkecil agar muat di batas ukuran notifikasi
            if (Build.VERSION.SDK_INT < 27) {
                val res = context.resources
                val maxWidth = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width)
                val maxHeight = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height)
                
                if (logoBitmap.getWidth() > maxWidth || logoBitmap.getHeight() > maxHeight) {
                    // The smaller of the two axis ratios keeps the aspect ratio while fitting both
                    // limits. For example, a 192x192 bitmap with 64x64 limits gives a ratio of 1/3
                    // and a 64x64 result. Math.max(1, ...) guards against dividing by a zero side.
                    val ratio = Math.min(
                        maxWidth.toDouble() / Math.max(1, logoBitmap.getWidth()),
                        maxHeight.toDouble() / Math.max(1, logoBitmap.getHeight())
                    )
                    // Rounding up keeps every scaled side at least one pixel.
                    val newWidth = Math.ceil(logoBitmap.getWidth() * ratio).toInt()
                    val newHeight = Math.ceil(logoBitmap.getHeight() * ratio).toInt()
                    val scaledBitmap = Bitmap.createScaledBitmap(logoBitmap, newWidth, newHeight, true)
                    builder.setLargeIcon(scaledBitmap)
                } else {
                    builder.setLargeIcon(logoBitmap)
                }
            } else {
                builder.setLargeIcon(logoBitmap)
            }
        }
        return builder
    }

    /**
     * Draws the installed app icon onto a fixed 192x192 ARGB canvas, whatever the drawable's own
     * size. If that throws, the bundled ic_app_logo is drawn the same way. Returns null when both
     * attempts fail or the fallback drawable is absent.
     */
    fun getAppIconBitmap(context: Context): Bitmap? {
        return try {
            val drawable = context.packageManager.getApplicationIcon(context.packageName)
            val bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(bitmap)
            // The bounds set the area the drawable paints, so the icon is stretched to fill the
            // whole 192x192 bitmap.
            drawable.setBounds(0, 0, 192, 192)
            drawable.draw(canvas)
            bitmap
        } catch (e: Exception) {
            try {
                val drawable = context.getDrawable(R.drawable.ic_app_logo)
                if (drawable != null) {
                    val bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)
                    val canvas = android.graphics.Canvas(bitmap)
                    drawable.setBounds(0, 0, 192, 192)
                    drawable.draw(canvas)
                    bitmap
                } else {
                    null
                }
            } catch (e2: Exception) {
                null
            }
        }
    }

    /**
     * True only when this package appears in the system's list of packages granted notification
     * access.
     */
    fun isNotificationListenerEnabled(context: Context): Boolean {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
    }

    fun isPostNotificationsGranted(context: Context): Boolean {
        // From API 33, posting notifications needs a runtime permission. Earlier versions grant it
        // at install time, so the method returns true there.
        return if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    fun openAppNotificationSettings(context: Context) {
        try {
            val intent = Intent()
            // The Settings constants used in this branch exist only from O onward. Older versions
            // get the same screen through a literal action string and the "app_package"/"app_uid"
            // extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.action = android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else {
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", context.packageName)
                intent.putExtra("app_uid", context.applicationInfo.uid)
            }
            // NEW_TASK is required because the context may not be an Activity. Starting an
            // activity from a non-Activity context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // Fallback if app notification settings don't open
            try {
                // If the per-app notification screen can't be opened, the app details screen is
                // shown instead. A failure there is swallowed, so the caller never sees an
                // exception.
                val fallbackIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                fallbackIntent.data = android.net.Uri.fromParts("package", context.packageName, null)
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(fallbackIntent)
            } catch (e2: Exception) {
                // ignore
            }
        }
    }

    /**
     * There is no try/catch here, unlike openAppNotificationSettings. If no activity handles the
     * intent, the exception reaches the caller.
     */
    fun openNotificationListenerSettings(context: Context) {
        val intent = Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Disables and then re-enables the listener component so the system drops its binding to the
     * service and binds it again. DONT_KILL_APP keeps the app process alive through both state
     * changes. Any exception, including one for an unresolvable component name, is ignored.
     */
    fun toggleRebindListener(context: Context) {
        try {
            val componentName = ComponentName(context, "com.example.service.AturAINotificationListenerService")
            val pm = context.packageManager
            pm.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
            pm.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * The id depends only on the title, so a later reminder with the same title replaces the
     * earlier one. timeStart and location have no effect on the id.
     */
    fun sendAgendaReminderNotification(context: Context, title: String, timeStart: String, location: String? = null) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("agenda_reminder", "Pengingat Agenda", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "Pengingat sebelum agenda dimulai"
            manager.createNotificationChannel(channel)
        }

        // The location is appended only when it is non-null and non-blank. For example, "Rapat",
        // "09:00" and "Kantor" give: Agenda "Rapat" dijadwalkan pukul 09:00 di Kantor. Persiapkan
        // diri Anda.
        val msg = "Agenda \"$title\" dijadwalkan pukul $timeStart" +
            (if (location != null && location.isNotBlank()) " di $location" else "") +
            ". Persiapkan diri Anda."

        val builder = createBuilder(context, "agenda_reminder")
            .setContentTitle("\u23F0 Pengingat Agenda: $title")
            .setContentText(msg)
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        // Hashing a prefixed string normally keeps an agenda id apart from a bill id built from
        // the same title.
        manager.notify("agenda_${title.hashCode()}".hashCode(), builder.build())
    }

    /**
     * Posts one reminder per bill title, with the amount formatted by
     * AppDataRepository.formatRupiah. A repeat for the same title updates the existing
     * notification rather than adding a new one.
     */
    fun sendBillReminderNotification(context: Context, title: String, amount: Long, dueDateStr: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("tagihan", "Pengingat Tagihan", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "Tagihan yang mendekati jatuh tempo"
            manager.createNotificationChannel(channel)
        }

        val msg = "Tagihan $title sebesar ${com.example.data.AppDataRepository.formatRupiah(amount)} jatuh tempo pada $dueDateStr. Buka AturAI untuk melacak pembayaran."

        val builder = createBuilder(context, "tagihan")
            .setContentTitle("\uD83D\uDCB3 Pengingat Tagihan: $title")
            .setContentText(msg)
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        // The "bill_" prefix separates these ids from the agenda ids, which are derived in the
        // same way.
        manager.notify("bill_${title.hashCode()}".hashCode(), builder.build())
    }

    /**
     * Keyed by account name, so at most one low-balance warning shows per account. Each new
     * warning for that account overwrites the previous text.
     */
    fun sendLowBalanceNotification(context: Context, accountName: String, remainingBalance: Long) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("saldo_menipis", "Saldo Menipis", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "Peringatan saldo rekening dan anggaran"
            manager.createNotificationChannel(channel)
        }

        val msg = "Saldo $accountName tersisa ${com.example.data.AppDataRepository.formatRupiah(remainingBalance)}. Perhatikan pengeluaran Anda."

        val builder = createBuilder(context, "saldo_menipis")
            .setContentTitle("\uD83D\uDCC9 Saldo Rekening Menipis")
            .setContentText(msg)
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        manager.notify("low_bal_${accountName.hashCode()}".hashCode(), builder.build())
    }

    /**
     * Uses default importance and no explicit priority, so this summary is less intrusive than the
     * high-priority reminders.
     */
    fun sendDailySummaryNotification(context: Context, totalExpense: Long, txCount: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("ringkasan_harian", "Ringkasan Harian", NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(channel)
        }

        val msg = "Total pengeluaran tercatat hari ini: ${com.example.data.AppDataRepository.formatRupiah(totalExpense)} dari $txCount transaksi. Klik untuk melihat rincian."

        val builder = createBuilder(context, "ringkasan_harian")
            .setContentTitle("\uD83C\uDF19 Ringkasan Keuangan Hari Ini")
            .setContentText(msg)
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            .setAutoCancel(true)

        // The fixed id 888 means each day's summary replaces the previous one rather than
        // stacking.
        manager.notify(888, builder.build())
    }

    fun sendPendingReviewNotification(context: Context, pendingCount: Int) {
        // A zero or negative count posts nothing, and any earlier pending-review notification is
        // left in place.
        if (pendingCount <= 0) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("pending_audit", "Tinjau Notifikasi", NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(channel)
        }

        val msg = "Ada $pendingCount transaksi/agenda dari notifikasi bank yang perlu Anda tinjau & konfirmasi."

        val builder = createBuilder(context, "pending_audit")
            .setContentTitle("\uD83D\uDD0D $pendingCount Notifikasi Belum Ditinjau")
            .setContentText(msg)
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            .setAutoCancel(true)

        // The fixed id 999 keeps a single review notification that always shows the latest count.
        manager.notify(999, builder.build())
    }

    /**
     * Returns false when app notifications are disabled or the manager is unavailable, and true
     * once the test has been posted. Unlike areNotificationsEnabled, it does not check
     * POST_NOTIFICATIONS separately.
     */
    fun sendTestNotification(context: Context): Boolean {
        val notificationManager = NotificationManagerCompat.from(context)
        val isEnabled = notificationManager.areNotificationsEnabled()
        
        if (!isEnabled) return false

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("uji_coba_v3", "Uji Coba Notifikasi", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "Notifikasi uji dari pengaturan"
            channel.enableLights(true)
            channel.enableVibration(true)
            manager.createNotificationChannel(channel)
        }

        // Targets MainActivity by class name. CLEAR_TOP brings an existing instance forward
        // instead of stacking a new copy.
        val intent = Intent().setClassName(context, "com.example.MainActivity").apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent across tests. FLAG_IMMUTABLE
        // satisfies the mutability flag that API 31 and later require.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = createBuilder(context, "uji_coba_v3")
            .setContentTitle("\uD83D\uDD14 Tes Notifikasi AturAI Berhasil!")
            .setContentText("Notifikasi aplikasi AturAI berhasil dikirim dan tampil di HP Anda.")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Pengujian notifikasi AturAI berhasil! Fitur notifikasi pengingat tagihan, peringatan anggaran, dan ringkasan AI harian siap digunakan di HP Anda."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // The id is the current time in milliseconds modulo 10000, so it falls in 0–9999 and
        // repeated tests usually appear as separate notifications. For example, a time ending in
        // 123456 gives id 3456.
        manager.notify((System.currentTimeMillis() % 10000).toInt(), builder.build())
        return true
    }
}
