/*
 * Feeds hand-built StatusBarNotifications into the listener service and reads the outcome from the
 * process-wide repository's notification log. onNotificationPosted finishes its work after
 * returning, so logOf polls the log by title. A single test walks through the cases in order: a
 * bank transfer is queued as a pending expense, and OTP and promo texts are logged with a skip
 * reason. A post from a blocked package leaves no log at all, and with auto-approve on, a QRIS
 * payment is approved and becomes a transaction. The order matters because the block list and the
 * auto-approve setting stay in force for every later post.
 */
package com.example.service

import android.app.Notification
import android.content.Context
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDataRepository
import com.example.data.PengaturanNotif
import com.example.model.NotificationLogItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A sandbox of its own (its instrumented package names no class): the repository is process-wide. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["sandbox.listener"])
class AturAINotificationListenerServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = AppDataRepository.getInstance()

    /**
     * Wraps the title and text in a StatusBarNotification with id 1, no tag and the current user,
     * using the package as both package names. Channel "x" is there only because
     * Notification.Builder needs one.
     */
    private fun AturAINotificationListenerService.post(pkg: String, title: String, text: String) =
        onNotificationPosted(StatusBarNotification(
            pkg, pkg, 1, null, 0, 0,
            Notification.Builder(context, "x").setContentTitle(title).setContentText(text).build(),
            Process.myUserHandle(), null, System.currentTimeMillis()
        ))

    /**
     * Returns the first log with this title, polling every 20 ms. It gives null after five
     * seconds, so the callers' !! fails the test at that point.
     */
    private fun logOf(title: String): NotificationLogItem? {
        val until = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < until) {
            repo.notificationLogs.value.firstOrNull { it.title == title }?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun bankNotificationsAreQueuedRecordedSkippedOrIgnored() {
        val service = Robolectric.setupService(AturAINotificationListenerService::class.java)
        service.post("com.bca", "Transfer Keluar", "Transfer Rp 150.000 ke Budi berhasil")
        val pending = logOf("Transfer Keluar")!!
        assertEquals(listOf("MENUNGGU", "PENGELUARAN"), listOf(pending.status, pending.kind))
        // "Rp 150.000" uses the dot to group thousands, so the expected parsed amount is 150,000.
        assertEquals(150_000L, pending.amount)

        service.post("com.bca", "Kode OTP", "Kode OTP 123456, jangan bagikan kepada siapa pun")
        assertEquals("Dilewati: OTP / Keamanan / Tidak relevan", logOf("Kode OTP")!!.auditReason)
        service.post("com.shop", "Flash Sale", "Flash sale diskon 50% mulai Rp 10.000")
        assertEquals("Dilewati: Iklan / Promo", logOf("Flash Sale")!!.auditReason)

        repo.blockApp(context, "com.blocked.bank", "Diblokir")
        service.post("com.blocked.bank", "Saldo Masuk", "Dana masuk Rp 75.000")
        // A fixed sleep rather than logOf, because the expected result is that no log appears,
        // which polling cannot wait for.
        Thread.sleep(500)
        assertTrue(repo.notificationLogs.value.none { it.packageName == "com.blocked.bank" })

        PengaturanNotif.setAutoSetujui(context, true)
        service.post("com.bca", "Pembayaran QRIS", "Pembayaran QRIS Rp 42.000 di Kopi Kenangan berhasil")
        assertEquals("DISETUJUI", logOf("Pembayaran QRIS")!!.status)
        // The transaction is found by its amount, since 42,000 appears in no other post. Its
        // account is expected to be "BCA" for package com.bca.
        val tx = repo.transactions.value.first { it.amount == 42_000L }
        assertEquals("BCA", tx.account)
    }
}
