package com.example.data

import com.example.data.ai.GeminiApiService

internal suspend fun AppDataRepository.simulateIncomingNotificationBody(sampleIndex: Int) {
    val samples = listOf(
        Triple("com.bca.mobile", "BCA Mobile", "Transfer Berhasil ke QRIS Kopi Kenangan sebesar Rp38.000 via Mobile Banking BCA"),
        Triple("id.bmri.livin", "Livin' Mandiri", "Pembayaran QRIS Rp85.000 di SPBU Pertamina Senayan Sukses. Saldo terpotong."),
        Triple("com.gojek.app", "GoPay", "Kamu telah membayar Rp25.000 di Indomaret. Cashback GoPay Coins Rp2.500!"),
        Triple("com.tokopedia.tkpd", "Tokopedia", "Flash Sale Promo Baju Pria Diskon 50% Hari Ini! Cek Sekarang."),
        Triple("com.whatsapp", "WhatsApp", "Pengingat Jadwal: Konsultasi Gigi drg. Rina besok jam 14.00 di Klinik Senyum Indah")
    )
    // The modulo wraps any non-negative index onto the five samples, e.g. 7 selects index 2.
    val (pkg, app, text) = samples[sampleIndex % samples.size]

    // Filter Performance: Abaikan notifikasi iklan/promo
    val lowerText = text.lowercase()
    // The promo check runs first, so a promo text that also mentions rp is logged as skipped and
    // never parsed.
    if (lowerText.contains("promo") || lowerText.contains("diskon") || lowerText.contains("flash sale")) {
        addNotificationLog(pkg, app, "Promo $app", text, false, "Dilewati: Iklan / Promo")
        return
    }

    // Filter appointments/reminders: masukkan ke antrean sebagai AGENDA
    if (lowerText.contains("jadwal") || lowerText.contains("konsultasi") || lowerText.contains("rapat") || lowerText.contains("meeting")) {
        // Agenda items skip the AI parse: the amount is zero and the account is empty.
        enqueuePending(
            pkg = pkg,
            app = app,
            title = "Agenda dari Notifikasi",
            body = text,
            tipe = "AGENDA",
            nominal = 0L,
            kategori = "Kerja",
            merchant = app,
            akun = ""
        )
        return
    }

    // Filter prioritas finansial
    val isFinancial = lowerText.contains("rp") || lowerText.contains("qris") || lowerText.contains("transfer") || lowerText.contains("bayar")
    // Only texts that pass every earlier filter reach the remote parse call below.
    if (!isFinancial) {
        addNotificationLog(pkg, app, "Notifikasi Non-Finansial", text, false, "Dilewati: Non-Finansial")
        return
    }

    // Parsing teks AI
    val analysis = GeminiApiService.getInstance().parseNotificationText(app, text, pkg)
    // Amount, category, merchant and account come straight from the AI result, and isExpense picks
    // the type.
    enqueuePending(
        pkg = pkg,
        app = app,
        title = analysis.merchant,
        body = text,
        tipe = if (analysis.isExpense) "PENGELUARAN" else "PEMASUKAN",
        nominal = analysis.amount,
        kategori = analysis.category,
        merchant = analysis.merchant,
        akun = analysis.account
    )
}
