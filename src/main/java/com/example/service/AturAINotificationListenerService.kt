/*
 * Listens to notifications posted by other apps, merges their text, and routes each one into the
 * repository as a skipped log entry, a pending approval item or an automatic ledger record.
 * onNotificationPosted does the cheap work on the calling thread: it builds one combined string,
 * drops repeats through the shared tandaiBaru cooldown, resolves an app label and computes keyword
 * flags. The repository and AI calls then run in serviceScope on the IO dispatcher, where the
 * flags are tested in a fixed order and the first match decides the outcome. onCreate initialises
 * AiProxy and registers the PemicuBangun receiver, and onDestroy releases it and cancels running
 * coroutines.
 */
package com.example.service

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.example.data.AnggaranKategori
import com.example.data.AppDataRepository
import com.example.data.DeteksiAkun
import com.example.data.PengaturanNotif
import com.example.data.ai.AiProxy
import com.example.data.ai.GeminiApiService
import com.example.work.PemicuBangun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.regex.Pattern

class AturAINotificationListenerService : NotificationListenerService() {

    /**
     * Kept so onDestroy calls lepas on the same instance that onCreate registered; it is null
     * before onCreate and after onDestroy.
     */
    private var pemicuBangun: PemicuBangun.Penerima? = null
    /**
     * SupervisorJob keeps one failed notification job from cancelling the others, and the scope
     * lives as long as the service, being cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Runs once per service creation, before any notification is handled.
        AiProxy.init(this)
        pemicuBangun = PemicuBangun.Penerima(this).also { it.daftar() }
    }

    override fun onDestroy() {
        pemicuBangun?.lepas()
        pemicuBangun = null
        // Cancelling the scope stops jobs still waiting on the repository or AI at their next
        // suspension point, so work for late notifications does not outlive the service.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        if (sbn == null) return

        // Notifications without a package name and the app's own notifications are ignored, so
        // reminders this app posts are never parsed again as transactions.
        val packageName = sbn.packageName ?: return
        if (packageName == applicationContext.packageName) return // Skip app itself

        val notification = sbn.notification
        val extras = notification?.extras

        // Extras are read by their raw key strings; any missing key becomes an empty string, so
        // the merge below never deals with null.
        val title = extras?.getCharSequence("android.title")?.toString() ?: ""
        val text = extras?.getCharSequence("android.text")?.toString() ?: ""
        val bigText = extras?.getCharSequence("android.bigText")?.toString() ?: ""
        val subText = extras?.getCharSequence("android.subText")?.toString() ?: ""
        val tickerText = notification?.tickerText?.toString() ?: ""

        // Gabungkan semua teks kunci dari notifikasi, tanpa bagian yang sudah termuat di bagian sebelumnya
        val sumberTeks = listOf(
            title,
            if (bigText.isNotBlank()) bigText else text,
            if (bigText.isNotBlank() && !bigText.contains(text.trim())) text else "",
            subText,
            tickerText
        )
        // A part is kept only if no already kept part contains it, ignoring case. Example: title
        // "BCA", bigText "Transfer Rp50.000 berhasil" and tickerText "bca" keep the first two and
        // drop the ticker, giving "BCA Transfer Rp50.000 berhasil".
        val bagianUnik = ArrayList<String>()
        for (bagian in sumberTeks) {
            val bersih = bagian.trim()
            if (bersih.isNotEmpty() && bagianUnik.none { it.contains(bersih, ignoreCase = true) }) {
                bagianUnik.add(bersih)
            }
        }
        val combinedText = bagianUnik.joinToString(" ").trim()
        
        // If every part was blank there is nothing to classify.
        if (combinedText.isBlank()) return

        // Cegah proses ganda (dedup) untuk notifikasi yang sama dengan memakai cooldown sementara
        val cooldownKey = "$packageName|${combinedText.hashCode()}"
        // The key pairs the package with the hashCode of the merged text, so identical text from
        // the same package within the window stops here, before the blacklist check and any
        // database work.
        if (!tandaiBaru(cooldownKey)) return

        // If the package manager cannot resolve the package, getApplicationInfo throws and a label
        // is picked by substring of the package name, with the first match winning; a package
        // matching none serves as its own label.
        val appLabel = try {
            val appInfo = packageManager.getApplicationInfo(packageName, 0)
            packageManager.getApplicationLabel(appInfo).toString()
        } catch (e: Exception) {
            when {
                packageName.contains("brimo", ignoreCase = true) || packageName.contains("co.bri", ignoreCase = true) -> "BRImo"
                packageName.contains("bca", ignoreCase = true) -> "BCA Mobile"
                packageName.contains("bmri", ignoreCase = true) || packageName.contains("mandiri", ignoreCase = true) -> "Livin' Mandiri"
                packageName.contains("gojek", ignoreCase = true) -> "GoPay"
                packageName.contains("ovo", ignoreCase = true) -> "OVO"
                packageName.contains("dana", ignoreCase = true) -> "DANA"
                packageName.contains("shopee", ignoreCase = true) -> "ShopeePay"
                packageName.contains("tokopedia", ignoreCase = true) -> "Tokopedia"
                packageName.contains("whatsapp", ignoreCase = true) -> "WhatsApp"
                else -> packageName
            }
        }

        // --- PRE-FILTER BOCOR: sistem / juru bicara / iklan / marketing ---
        val lowerText = combinedText.lowercase()

        val isNotificationSystemOrSpeech = packageName.contains("speech", ignoreCase = true) ||
            packageName.contains("talkback", ignoreCase = true) ||
            packageName.contains("tts", ignoreCase = true) ||
            packageName.contains("accessibility", ignoreCase = true) ||
            lowerText.contains("sedang membacakan") ||
            lowerText.contains("juru bicara") ||
            lowerText.contains("screen reader") ||
            lowerText.contains("1 antre")

        // These are plain substring checks, so a keyword anywhere, even inside a longer word, sets
        // the flag; text containing "promo" counts as advertising even when it also carries an
        // amount.
        val isAdvertising = lowerText.contains("mulai rp") ||
            lowerText.contains("mulai dari") ||
            lowerText.contains("diskon") ||
            lowerText.contains("promo") ||
            lowerText.contains("cashback hingga") ||
            lowerText.contains("voucher") ||
            lowerText.contains("flash sale") ||
            lowerText.contains("kupon") ||
            lowerText.contains("gratis ongkir") ||
            lowerText.contains("buruan") ||
            lowerText.contains("terbatas") ||
            lowerText.contains("hotel") ||
            lowerText.contains("0%")

        // Notifikasi OTP / keamanan / login / bagikan — masuk tab Notifikasi, tidak diproses AI
        val isOtpOrSecurity = lowerText.contains("otp") ||
            lowerText.contains("kode verifikasi") ||
            lowerText.contains("kode otp") ||
            lowerText.contains("kode rahasia") ||
            lowerText.contains("kode keamanan") ||
            lowerText.contains("kode masuk") ||
            lowerText.contains("kode aktivasi") ||
            lowerText.contains("jangan bagikan") ||
            lowerText.contains("jgn bagikan") ||
            lowerText.contains("one-time") ||
            lowerText.contains("verification code") ||
            lowerText.contains("kata sandi") ||
            lowerText.contains("password") ||
            lowerText.contains("ubah pin") ||
            lowerText.contains("berhasil masuk") ||
            lowerText.contains("masuk ke akun") ||
            lowerText.contains("login") ||
            lowerText.contains("menangkan") ||
            lowerText.contains("selamat anda") ||
            lowerText.contains("pembaruan aplikasi") ||
            lowerText.contains("update aplikasi") ||
            lowerText.contains("sedang mengetik") ||
            lowerText.contains("panggilan tak terjawab") ||
            lowerText.contains("missed call")

        // Notifikasi Agenda / Reminder jadwal pertemuan
        val isAgenda = lowerText.contains("jadwal") ||
            lowerText.contains("meeting") ||
            lowerText.contains("konsultasi") ||
            lowerText.contains("pengingat") ||
            lowerText.contains("reminder") ||
            lowerText.contains("rapat") ||
            lowerText.contains("janji temu")

        // Deteksi sumber keuangan berdasarkan nama package bank/e-wallet
        val isFinancialApp = packageName.contains("bca", ignoreCase = true) ||
            packageName.contains("bri", ignoreCase = true) ||
            packageName.contains("bni", ignoreCase = true) ||
            packageName.contains("bmri", ignoreCase = true) ||
            packageName.contains("mandiri", ignoreCase = true) ||
            packageName.contains("livin", ignoreCase = true) ||
            packageName.contains("gopay", ignoreCase = true) ||
            packageName.contains("gojek", ignoreCase = true) ||
            packageName.contains("ovo", ignoreCase = true) ||
            packageName.contains("dana", ignoreCase = true) ||
            packageName.contains("shopee", ignoreCase = true) ||
            packageName.contains("linkaja", ignoreCase = true) ||
            packageName.contains("jenius", ignoreCase = true) ||
            packageName.contains("seabank", ignoreCase = true) ||
            packageName.contains("blu", ignoreCase = true) ||
            packageName.contains("jago", ignoreCase = true) ||
            packageName.contains("qris", ignoreCase = true) ||
            packageName.contains("flip", ignoreCase = true) ||
            packageName.contains("allobank", ignoreCase = true)

        // Sinyal petunjuk uang: kata kunci keuangan, atau pola nominal singkat (mis. "10rb", "1,5jt")
        val hasMoneyHint = lowerText.contains("rp") ||
            lowerText.contains("idr") ||
            lowerText.contains("qris") ||
            lowerText.contains("saldo") ||
            Pattern.compile("\\d\\s*(?:rb|ribu|jt|juta|k)\\b").matcher(lowerText).find()

        // Flags are tested in the order system/speech, advertising, OTP/security, agenda, then
        // non-financial, and the first match ends the job. The hasMoneyHint regex needs a digit,
        // optional spaces, then rb, ribu, jt, juta or k ending a word, so "10rb" and "1,5jt" match
        // while "10rbu" does not.
        serviceScope.launch {
            val repository = AppDataRepository.getInstance()
            // Called with the application context on every notification, before the first
            // repository query.
            repository.initDatabase(applicationContext)

            // 0. Periksa Blacklist User sebelum pemrosesan apa pun
            if (repository.isBlocked(packageName, combinedText)) {
                return@launch
            }

            // 1. Masukkan Murni Ke Tab Riwayat Notifikasi (isProcessed = false)
            if (isNotificationSystemOrSpeech) {
                // Skipped entries prefer the raw title and text, falling back to the app label and
                // merged text when blank; the reason string records which filter matched.
                repository.addNotificationLog(
                    packageName = packageName,
                    appName = appLabel,
                    title = if (title.isNotBlank()) title else appLabel,
                    text = if (text.isNotBlank()) text else combinedText,
                    isAuditedByAi = false,
                    auditReason = "Dilewati: Sistem / Juru Bicara"
                )
                return@launch
            } else if (isAdvertising) {
                // Reached only when the system/speech test failed, so ad wording in a notification
                // that also matches the system/speech test is logged with the system reason.
                repository.addNotificationLog(
                    packageName = packageName,
                    appName = appLabel,
                    title = if (title.isNotBlank()) title else appLabel,
                    text = if (text.isNotBlank()) text else combinedText,
                    isAuditedByAi = false,
                    auditReason = "Dilewati: Iklan / Promo"
                )
                return@launch
            } else if (isOtpOrSecurity) {
                // Logged without any AI call, so OTP and login messages never reach
                // parseNotificationText.
                repository.addNotificationLog(
                    packageName = packageName,
                    appName = appLabel,
                    title = if (title.isNotBlank()) title else appLabel,
                    text = if (text.isNotBlank()) text else combinedText,
                    isAuditedByAi = false,
                    auditReason = "Dilewati: OTP / Keamanan / Tidak relevan"
                )
                return@launch
            } else if (isAgenda) {
                // Buat pending tag khusus: AGENDA (bukan PENGELUARAN)
                repository.enqueuePending(
                    packageName = packageName,
                    appName = appLabel,
                    title = if (title.isNotBlank()) title else "Agenda dari Notifikasi",
                    text = combinedText,
                    kind = "AGENDA",
                    amount = 0L,
                    category = "Kerja",
                    merchant = if (title.isNotBlank()) title else appLabel,
                    account = ""
                )
                // Agenda items stop here as a pending AGENDA entry with amount 0, category Kerja
                // and an empty account, skipping the money checks and the AI.
                return@launch
            }

            // Reached only when no earlier flag matched; passing needs a known bank or e-wallet
            // substring in the package name or a money hint in the text, so a chat message saying
            // "transfer 50rb" still goes on to the AI.
            if (!isFinancialApp && !hasMoneyHint) {
                repository.addNotificationLog(
                    packageName = packageName,
                    appName = appLabel,
                    title = if (title.isNotBlank()) title else appLabel,
                    text = if (text.isNotBlank()) text else combinedText,
                    isAuditedByAi = false,
                    auditReason = "Dilewati: Non-Finansial"
                )
                return@launch
            }

            // 2. Proses Deteksi Cerdas AI
            val parsed = GeminiApiService.getInstance().parseNotificationText(appLabel, combinedText, packageName)
            
            // Auto-posting hanya bila auto-setujui aktif, akun sumber terdeteksi, dan nominal terbaca
            val detectedAccount = DeteksiAkun.dariNotifikasi(packageName, appLabel, combinedText)
            val settingsAutoApprove = PengaturanNotif.autoSetujui(applicationContext)
            // Automatic posting needs all three: the auto-approve setting on, an account found by
            // DeteksiAkun, and a positive parsed amount; failing any one, the item is queued or
            // logged instead.
            val boleAuto = settingsAutoApprove && detectedAccount != null && parsed.amount > 0
            
            // The auto path uses the account from DeteksiAkun and passes the category through
            // AnggaranKategori.normal, while the queued path below stores parsed.category and
            // parsed.account as returned.
            if (boleAuto) {
                // Simpan otomatis langsung ke buku riwayat
                repository.catatOtomatisDariNotif(
                    packageName = packageName,
                    appName = appLabel,
                    title = if (title.isNotBlank()) title else appLabel,
                    text = combinedText,
                    isExpense = parsed.isExpense,
                    amount = parsed.amount,
                    category = com.example.data.AnggaranKategori.normal(parsed.category),
                    merchant = parsed.merchant,
                    account = detectedAccount
                )
            } else {
                // A positive amount without auto-posting goes to the approval queue, with its kind
                // taken from parsed.isExpense; an amount of zero or less is treated as no
                // transaction and only logged.
                if (parsed.amount > 0) {
                    // Masukkan ke Antrean Persetujuan (Pending Notifications)
                    repository.enqueuePending(
                        packageName = packageName,
                        appName = appLabel,
                        title = if (title.isNotBlank()) title else appLabel,
                        text = combinedText,
                        kind = if (parsed.isExpense) "PENGELUARAN" else "PEMASUKAN",
                        amount = parsed.amount,
                        category = parsed.category,
                        merchant = parsed.merchant,
                        account = parsed.account
                    )
                } else {
                    // Dilewati (non-transaksi): catat di riwayat notifikasi
                    repository.addNotificationLog(
                        packageName = packageName,
                        appName = appLabel,
                        title = if (title.isNotBlank()) title else appLabel,
                        text = if (text.isNotBlank()) text else combinedText,
                        isAuditedByAi = false,
                        auditReason = "Dilewati: Tanpa nominal"
                    )
                }
            }
        }
    }

    /**
     * State here is per process and held only in memory, shared by every instance of the service
     * and lost when the process ends.
     */
    companion object {
        /**
         * Cache dedupe notifikasi (memory only). Menjaga supaya kombinasi
         * (package + isi notifikasi) hanya diproses sekali dalam 10 menit.
         */
        private val terakhir = LinkedHashMap<String, Long>()
        /**
         * Ten minutes: 10 × 60 × 1000 = 600,000 ms.
         */
        private const val WINDOW_MS = 10 * 60 * 1000L

        /**
         * @return true bila notifikasi baru (bukan duplikat dalam window).
         */
        fun tandaiBaru(kunci: String): Boolean {
            val sekarang = System.currentTimeMillis()
            // The lock makes pruning, lookup and insert one step, so two threads with the same key
            // cannot both get true.
            synchronized(terakhir) {
                // bersihkan entri lama
                val iter = terakhir.entries.iterator()
                // Each call removes every entry older than the window. Example: a key stored at
                // t=0 returns false at t=5 min; at t=600,001 ms it is removed here, and the call
                // returns true and stores the new time.
                while (iter.hasNext()) {
                    if (sekarang - iter.next().value > WINDOW_MS) iter.remove()
                }
                // A duplicate does not refresh the stored time, so a notification repeated every
                // minute is accepted again once ten minutes have passed since its first
                // acceptance.
                if (terakhir.containsKey(kunci)) return false
                terakhir[kunci] = sekarang
                return true
            }
        }
    }
}
