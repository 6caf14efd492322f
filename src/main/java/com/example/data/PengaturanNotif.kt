/*
 * Stores and reads one boolean in private shared preferences for auto-approving from
 * notifications, reading false until a value is saved.
 */
package com.example.data

import android.content.Context

/**
 * Pengaturan persetujuan otomatis dari notifikasi.
 *
 * Default MATI.
 */
object PengaturanNotif {
    private const val PREFS = "aturai_prefs"
    private const val KEY_AUTO = "auto_setujui_notif"

    fun autoSetujui(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_AUTO, false)

    fun setAutoSetujui(context: Context, aktif: Boolean) {
        // apply() saves in the background and returns at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_AUTO, aktif).apply()
    }
}
