/*
 * Hosts the Compose UI and turns images or text shared from other apps into entries for the review
 * tab. Both onCreate and onNewIntent pass the incoming intent to handleSharedContent. Shared text
 * is parsed on the IO dispatcher through GeminiApiService and enqueued in AppDataRepository.
 * Shared images go through ReceiptScan.scanToPending. Any success sets BukaTinjau.minta so the
 * review tab opens. The repository database is initialised before this work, and the repository's
 * theme mode and accent colour flows drive the theme.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.data.AppDataRepository
import com.example.data.NotificationPermissionHelper
import com.example.data.ReceiptScan
import com.example.data.ai.GeminiApiService
import com.example.ui.theme.AturAITheme
import com.example.work.AiScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Ordinary launches return at the action check, and so do intents whose action was already
     * cleared to null.
     */
    private fun handleSharedContent(intent: Intent?) {
        if (intent == null) return
        val action = intent.action
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return

        val repository = AppDataRepository.getInstance()
        // Makes sure the database is ready before anything is enqueued, whichever caller reached
        // this path.
        repository.initDatabase(applicationContext)

        // A missing MIME type becomes empty, which matches neither the text/ nor the image/
        // prefix, so the intent is ignored.
        val type = intent.type ?: ""

        // Teks yang dibagikan (mis. notifikasi bank lewat menu Bagikan) di-parse lewat AI
        // lalu masuk ke Tinjau & Konfirmasi seperti scan.
        if (type.startsWith("text/") && intent.action == Intent.ACTION_SEND) {
            // Blank or missing text ends handling here, and the action is left in place.
            val shared = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
            if (shared.isBlank()) return
            // Clearing the action before the asynchronous parse means a later call with this same
            // intent stops at the action check.
            intent.action = null
            Toast.makeText(this, "Membaca teks yang dibagikan...", Toast.LENGTH_SHORT).show()
            // Starts on the main thread so the toasts and the flow update run there, while only
            // the parse moves to IO.
            CoroutineScope(Dispatchers.Main).launch {
                val parsed = withContext(Dispatchers.IO) {
                    // runCatching turns any thrown failure into null, so a failed call ends in the
                    // same "not found" toast as a zero amount.
                    runCatching { GeminiApiService.getInstance().parseNotificationText("Dibagikan", shared, "") }.getOrNull()
                }
                if (parsed != null && parsed.amount > 0L) {
                    // The text is cut to 500 characters. A blank merchant falls back to a
                    // placeholder title. isExpense picks PENGELUARAN or PEMASUKAN.
                    repository.enqueuePending(
                        packageName = "bagikan.teks",
                        appName = "Teks Dibagikan",
                        title = parsed.merchant.ifBlank { "Teks dibagikan" },
                        text = shared.take(500),
                        kind = if (parsed.isExpense) "PENGELUARAN" else "PEMASUKAN",
                        amount = parsed.amount,
                        category = parsed.category,
                        merchant = parsed.merchant,
                        account = parsed.account
                    )
                    // A StateFlow ignores setting a value equal to the current one, so if it is
                    // still true no new emission reaches collectors.
                    BukaTinjau.minta.value = true
                    Toast.makeText(this@MainActivity, "Masuk ke Tinjau & Konfirmasi.", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@MainActivity, "Tidak ditemukan nominal transaksi di teks itu.", Toast.LENGTH_LONG).show()
                }
            }
            return
        }

        // Only image types continue past here, and so does nothing else, including text sent with
        // SEND_MULTIPLE.
        if (!type.startsWith("image/")) return

        // Kumpulkan satu atau banyak gambar (maksimal 10).
        val uris: List<Uri> = if (action == Intent.ACTION_SEND) {
            // listOfNotNull yields an empty list when the single stream extra is absent.
            listOfNotNull(
                if (Build.VERSION.SDK_INT >= 33) {
                    // API 33 and later use the typed overload; older versions fall back to the
                    // deprecated call.
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }
            )
        } else {
            // A missing list becomes empty, and take(10) caps the batch, so fourteen shared images
            // means only the first ten are scanned.
            val streams: List<Uri>? = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            }
            (streams ?: emptyList()).take(10)
        }
        // With nothing to scan, handling ends before the action is cleared.
        if (uris.isEmpty()) return

        // Tandai intent sudah diproses agar tidak ditangani ulang.
        intent.action = null

        Toast.makeText(
            this,
            if (uris.size > 1) "Membaca ${uris.size} gambar..." else "Membaca gambar yang dibagikan...",
            Toast.LENGTH_SHORT
        ).show()

        // Each URI is scanned in order, one after another, and tersimpan counts the scans that
        // returned true.
        CoroutineScope(Dispatchers.Main).launch {
            var tersimpan = 0
            uris.forEach { uri ->
                if (ReceiptScan.scanToPending(applicationContext, uri, repository)) tersimpan++
            }
            // Cukup satu sinyal buka-tab bila ada yang masuk; pengguna tinjau & setujui di sana.
            if (tersimpan > 0) BukaTinjau.minta.value = true
            Toast.makeText(
                this@MainActivity,
                when {
                    // For example, 3 of 5 saved gives "3 dari 5 gambar…", 0 gives the failure
                    // text, and 5 of 5 gives the last branch.
                    tersimpan == 0 -> "Gagal membaca gambar. Pastikan nominal & tanggal terlihat jelas."
                    tersimpan < uris.size -> "$tersimpan dari ${uris.size} gambar masuk ke Tinjau & Konfirmasi."
                    else -> "Masuk ke Tinjau & Konfirmasi. Periksa lalu Setujui."
                },
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Use the modern Edge-to-Edge helper
        enableEdgeToEdge()
        
        // Initialize database
        val repository = AppDataRepository.getInstance()
        // The database is initialised before setContent reads the repository flows.
        repository.initDatabase(applicationContext)

        // Tangkap gambar atau teks yang dibagikan dari aplikasi lain (sekali, tidak saat dipulihkan).
        if (savedInstanceState == null) handleSharedContent(intent)

        // Pastikan penjadwalan AI aktif.
        AiScheduler.ensureScheduled(applicationContext)

        // Extra "test_notif" meminta pengiriman notifikasi uji.
        if (intent?.getBooleanExtra("test_notif", false) == true) {
            // This check is not limited to a fresh start, so it also runs when the activity is
            // recreated with the same intent.
            NotificationPermissionHelper.sendTestNotification(applicationContext)
        }

        setContent {
            // Both values are collected as Compose state, so a change in the repository recomposes
            // the theme.
            val themeMode by repository.themeMode.collectAsState()
            val accentColor by repository.accentColor.collectAsState()
            val systemDark = isSystemInDarkTheme()
            // "GELAP" forces dark, "TERANG" forces light, and any other value follows the system
            // setting.
            val isDarkStyle = when (themeMode) {
                "GELAP" -> true
                "TERANG" -> false
                else -> systemDark
            }

            AturAITheme(
                darkTheme = isDarkStyle,
                accentColorSetting = accentColor
            ) {
                AturAIApp(repository)
            }
        }
    }

    // Dipanggil saat aplikasi sudah terbuka lalu menerima intent baru (mis. lewat "Bagikan" dari app lain).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return this intent, whose action handleSharedContent clears
        // once it is handled.
        setIntent(intent)
        // Handled here without the savedInstanceState guard because a new intent is always fresh
        // input.
        handleSharedContent(intent)
        if (intent.getBooleanExtra("test_notif", false)) {
            NotificationPermissionHelper.sendTestNotification(applicationContext)
        }
    }
}
