package com.example.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Helper for checking and requesting the exemption from battery optimisations.
 *
 * Every `startActivity` call is wrapped in a try-catch so a missing activity
 * does not crash the app.
 */
object BackgroundHelper {

    /**
     * Returns `true` when the package is already exempt from battery optimisations.
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        return try {
            // A missing or mismatched service gives null, and the == true check then returns
            // false.
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            pm?.isIgnoringBatteryOptimizations(context.packageName) == true
        } catch (e: Exception) {
            // Any failure is reported as not exempt.
            false
        }
    }

    /**
     * Opens the battery-optimisation settings, falling back to the app info screen.
     */
    fun requestIgnoreBatteryOptimizations(context: Context) {
        val packageName = context.packageName

        val candidates = listOf(
            // Primary: OS-level battery-optimisation settings page
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                // NEW_TASK is required because the context may not be an Activity, and starting
                // from a non-Activity context without it throws.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            // Fallback: App info page of this package
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The "package:" data tells the settings screen which app to show.
                data = Uri.parse("package:$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )

        // Candidates are tried in list order, and the first launch that does not throw ends the
        // method.
        for (intent in candidates) {
            try {
                context.startActivity(intent)
                return // first successful launch wins
            } catch (e: Exception) {
                // For example, ActivityNotFoundException when the device has no screen for this
                // action.
                continue
            }
        }
        // Every launch failed → silently ignore.
    }
}
