/*
 * Runs as a WorkManager job that builds a short finance and agenda digest for a time slot, stores
 * it and shows it as a notification. It reads the slot and a wake flag from the input data, totals
 * this month's transactions and finds unpaid bills and today's open agendas. It then asks the text
 * service for up to four bullet points, or builds them from local data if none come back. Morning
 * runs also send separate bill and agenda reminders, limited by the user's settings.
 */
package com.example.work

import android.app.NotificationManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.data.AppDataRepository
import com.example.data.ai.GeminiApiService
import com.example.data.db.AppDatabase
import java.util.Calendar
import kotlinx.coroutines.flow.first

/**
 * Worker whose only entry point is doWork; tampilkanNotifikasi and rupiah are helpers for it.
 */
class AiDigestWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Returns success on every path, including early exits and caught errors, so WorkManager never
     * retries a run.
     */
    override suspend fun doWork(): Result {
        // A missing "slot" input is treated as a morning run.
        val slot = inputData.getString("slot") ?: "PAGI"
        val ctx = applicationContext
        // Slot pagi berbasis jam: hanya sekali per hari. Bila jam tidak dipakai
        // atau sudah dikirim hari ini, langsung selesai tanpa notifikasi.
        // 'bangun=true' melewati pengecekan jam ini.
        val dariBangun = inputData.getBoolean("bangun", false)
        if (slot == "PAGI" && !dariBangun) {
            if (!PemicuBangun.pakaiJam(ctx)) return Result.success()
            if (PemicuBangun.sudahHariIni(ctx)) return Result.success()
            // The day is marked before the digest is built, so an error later in the try block
            // still counts today as done.
            PemicuBangun.tandaiHariIni(ctx)
        }

        try {
            val appRepo = AppDataRepository.getInstance()
            appRepo.initDatabase(ctx)
            // Buang agenda yang sudah selesai agar tidak ikut didigest/konteks.
            appRepo.cleanupCompletedAgendas()
            val db = AppDatabase.getDatabase(ctx)
            val dao = db.appDao()

            // Kumpulkan data terkini dari database
            val transactions = dao.getAllTransactions().first().map { it.toModel() }
            val agendas = dao.getAllAgendas().first().map { it.toModel() }

            // Hitung budget: pengeluaran hanya bulan berjalan.
            val nowCal = Calendar.getInstance()
            // Calendar.MONTH is zero-based, so this pair must match what bulanDari returns for
            // each transaction's date.
            val periodeIni = Pair(nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH))
            val bulanIni = transactions.filter {
                LaporanBulanan.bulanDari(it.date) == periodeIni
            }
            // Income is totalled but is not used further; the remaining budget only subtracts
            // expenses, so a target of 2,000,000 with 2,500,000 spent gives -500,000.
            val currentExpense = bulanIni.filter { it.isExpense }.sumOf { it.amount }
            val currentIncome = bulanIni.filter { !it.isExpense }.sumOf { it.amount }
            val currentBudgetTarget = appRepo.monthlyBudgetTarget.value
            val remainingBudget = currentBudgetTarget - currentExpense

            // Tagihan yang belum dibayar.
            val unpaidBills = agendas.filter { it.isBill && !it.isBillPaid }

            // Agenda HARI INI yang belum selesai: tanggal diawali format ISO atau
            // "dd-MM-yyyy" hari ini, atau bertuliskan "Hari ini".
            val todayCal = Calendar.getInstance()
            // Locale.US keeps the ISO digits ASCII; both strings are prefixes, so an agenda date
            // that carries a time after the day still matches.
            val todayIso = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                .format(todayCal.time)
            val todayDD =
                java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale("id", "ID")).format(todayCal.time)
            val todayAgendas = agendas.filter { a ->
                !a.isCompleted && (
                    a.date.startsWith(todayIso) ||
                        a.date.startsWith(todayDD) ||
                        a.date.equals("Hari ini", ignoreCase = true)
                    )
            }

            // Tipe ringkasan menurut slot (+ laporan mingguan hari Minggu).
            val isWeekly = slot == "MALAM" &&
                Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY

            // The prompt carries only this context string; the totals, bills and agendas computed
            // above feed the fallback and the reminders.
            val aiContext = appRepo.buildAiContext()

            // Prompt: minta ringkasan singkat dalam format poin.
            val focus = when {
                // isWeekly is checked first, so a Sunday MALAM run gets the weekly evaluation
                // instead of the night recap.
                isWeekly -> "Buat EVALUASI MINGGUAN: tren pengeluaran, kategori paling boros, dan 1-2 saran hemat."
                slot == "PAGI" -> "Buat RINGKASAN PAGI: rencana hari ini, agenda, dan tagihan yang perlu diperhatikan."
                slot == "MALAM" -> "Buat REKAP MALAM: ringkas pengeluaran hari ini dan status budget."
                else -> "Buat RINGKASAN singkat kondisi keuangan & agenda saat ini."
            }
            val prompt = """
                Kamu asisten keuangan AturAI berbahasa Indonesia. Dari data berikut, $focus
                Jika ada tagihan jatuh tempo, ingatkan. Jika pengeluaran melebihi budget, beri peringatan.
                Jawab RINGKAS: maksimal 4 poin, tiap poin satu baris diawali "- ". Tanpa basa-basi.

                Data: $aiContext
              """.trimIndent()

            // A null or blank reply sends control to the local fallback below.
            val rawText = GeminiApiService.getInstance().generateText(prompt)

            // Judul digest menurut tipe ringkasan.
            val judul = when {
                isWeekly -> "Evaluasi Mingguan AturAI"
                // The morning title depends on sapaan(), and the title also sets the notification
                // id.
                slot == "PAGI" -> PemicuBangun.sapaan() + "! Ringkasan Pagi"
                slot == "MALAM" -> "Rekap Malam"
                else -> "Ringkasan AturAI"
            }

            // Each line is trimmed and loses at most one "-", "•" or "*" prefix in that order, so
            // "* - Hemat" becomes "- Hemat". Blank lines are dropped and only the first four are
            // kept, each tagged "(AI)".
            val insights: List<Pair<String, String>> = if (!rawText.isNullOrBlank()) {
                rawText.lines()
                    .map { it.trim().removePrefix("-").removePrefix("•").removePrefix("*").trim() }
                    .filter { it.isNotBlank() }
                    .take(4)
                    .map { Pair(it, "(AI)") }
            } else {
                // Fallback bila Gemini tidak memberi teks: ringkasan dari data lokal.
                val fallback = mutableListOf<Pair<String, String>>()
                // For an overspend, the amount is negated so the text shows the positive excess,
                // e.g. 500,000 for a remaining budget of -500,000.
                if (remainingBudget < 0) fallback.add(Pair("Pengeluaran melebihi budget ${rupiah(-remainingBudget)}!", "(Data)"))
                else fallback.add(Pair("Sisa budget ${rupiah(remainingBudget)} dari ${rupiah(currentBudgetTarget)}.", "(Data)"))
                // At most two bills are listed, and a missing bill amount is shown as zero.
                unpaidBills.take(2).forEach { b -> fallback.add(Pair("Tagihan: ${b.title} ${rupiah(b.billAmount ?: 0L)} belum dibayar.", "(Data)")) }
                if (slot == "PAGI" && todayAgendas.isNotEmpty()) fallback.add(Pair("${todayAgendas.size} agenda hari ini.", "(Data)"))
                if (fallback.isEmpty()) fallback.add(Pair("Pengeluaran total ${rupiah(currentExpense)}.", "(Data)"))
                fallback.toList()
            }

            // Simpan digest & tampilkan sebagai notifikasi.
            appRepo.saveDigest(ctx, judul, insights)
            // The notification shows only the insight texts joined with bullets; the
            // "(AI)"/"(Data)" tags stay in the saved digest.
            tampilkanNotifikasi(ctx, judul, insights.joinToString(" • ") { it.first })

            // Notifikasi pengingat agenda & tagihan (terpisah dari digest), khusus
            // pagi. Patuhi pengaturan pengingat tagihan/agenda.
            if (slot == "PAGI") {
                // Both reminder settings default to on when they have never been saved.
                val prefs = ctx.getSharedPreferences("aturai_prefs", android.content.Context.MODE_PRIVATE)
                val notifTagihan = prefs.getBoolean("bill_reminder", true)
                val notifAgenda = prefs.getBoolean("agenda_reminder", true)
                if (notifTagihan) {
                    // At most three bill reminders and three agenda reminders are sent per run, in
                    // list order.
                    unpaidBills.take(3).forEach { b ->
                        com.example.data.NotificationPermissionHelper.sendBillReminderNotification(
                            ctx, b.title, b.billAmount ?: 0L, b.date
                        )
                    }
                }
                if (notifAgenda) {
                    todayAgendas.take(3).forEach { a ->
                        com.example.data.NotificationPermissionHelper.sendAgendaReminderNotification(
                            ctx, a.title, a.timeStart, a.locationOrLink
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Selalu selesai dengan sukses, juga bila terjadi error.
        }
        return Result.success()
    }

    private fun tampilkanNotifikasi(ctx: Context, title: String, body: String) {
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from Android O; re-creating an existing channel
            // with the same id is a no-op.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    android.app.NotificationChannel("ai_digest", "Ringkasan AI", NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
            val notif = com.example.data.NotificationPermissionHelper.createBuilder(ctx, "ai_digest")
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(
                    androidx.core.app.NotificationCompat.BigTextStyle().bigText(body)
                )
                .setAutoCancel(true)
                .build()
            // Using the title hash as the id makes a new digest with the same title replace the
            // previous notification instead of stacking.
            nm.notify(title.hashCode(), notif)
        } catch (_: Exception) {}
    }

    companion object {
        /**
         * Shared formatter for every amount shown in fallback lines.
         */
        private fun rupiah(v: Long): String =
            com.example.data.AppDataRepository.formatRupiah(v)
    }
}
