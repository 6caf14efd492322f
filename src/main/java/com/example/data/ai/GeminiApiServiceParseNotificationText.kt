/*
 * Turns a notification's title and text into a ParsedNotificationData. The bank account comes from
 * DeteksiAkun on both paths. When DataAiService is configured, a prompt asks for a fixed JSON
 * shape and the reply is parsed. If no reply arrives or parsing throws, a keyword-based local
 * extraction runs instead. Both paths give account and sourceName the same value.
 */
package com.example.data.ai

import com.example.data.DeteksiAkun

import org.json.JSONObject

/**
 * Ekstrak data transaksi dari teks notifikasi asli.
 * Utamakan AI Data bila sudah dikonfigurasi; bila gagal/kosong pakai ekstraksi lokal.
 */
internal suspend fun GeminiApiService.parseNotificationTextBody(title: String, text: String, packageName: String): ParsedNotificationData {
    // Title and text are joined with a space so every keyword and amount search below scans both.
    val fullText = "$title $text"

    // 1. Deteksi akun bank best-effort.
    val detectedBank = DeteksiAkun.dariNotifikasi(packageName, title, text)
    // A null detection falls back to the title, and a blank title to "Lainnya"; e.g. no detection
    // with title "Info" gives account "Info".
    val finalBankAccount = detectedBank ?: title.ifBlank { "Lainnya" }

    // Jalur AI Data: satu panggilan generik, parse JSON di sini jika ada.
    if (DataAiService.isConfigured()) {
        val dataPrompt =
            "Dari notifikasi transaksi ini, keluarkan HANYA JSON " +
            "{\"merchant\":\"\",\"amount\":0,\"category\":\"\",\"isExpense\":true}. " +
            "amount=angka rupiah tanpa titik/Rp. category salah satu: Makanan & Minuman, Transportasi, " +
            "Belanja, Tagihan & Utilitas, Pemasukan, Lainnya. Tanpa teks lain.\n\nNotifikasi: \"$fullText\""
        // A null reply skips this block and goes straight to local extraction.
        DataAiService.generateText(dataPrompt, systemInstruction = "Pengklasifikasi transaksi. Balas hanya JSON valid.")?.let { raw ->
            try {
                // Markdown code fences around the JSON are stripped before parsing; any leftover
                // prose makes JSONObject throw, which falls through to local extraction.
                val cleanJson = raw.replace("```json", "").replace("```", "").trim()
                val obj = JSONObject(cleanJson)
                // Returning inside let exits the whole function; a blank merchant falls back to
                // the title, then to "Transaksi", and the amount is read through nominalAi with
                // fullText also passed in.
                return ParsedNotificationData(
                    merchant = obj.optString("merchant").ifBlank { title.ifBlank { "Transaksi" } },
                    amount = nominalAi(obj, "amount", fullText),
                    category = obj.optString("category", "Lainnya").ifBlank { "Lainnya" }.let {
                        // An income reply labelled Belanja or Lainnya is relabelled Pemasukan;
                        // other categories are kept even for income, e.g. isExpense false with
                        // Transportasi stays Transportasi.
                        if (!obj.optBoolean("isExpense", true) && (it == "Belanja" || it == "Lainnya")) "Pemasukan" else it
                    },
                    isExpense = obj.optBoolean("isExpense", true),
                    account = finalBankAccount,
                    sourceName = finalBankAccount
                )
            } catch (_: Exception) { /* jatuh ke ekstraksi lokal */ }
        }
    }


    // 2. Ekstraksi lokal best-effort (fallback tanpa AI).
    // Nominal
    val amount = extractAmountFromText(fullText)

    // Mencari indikator jenis transaksi
    val isExpense = !fullText.contains("Masuk", ignoreCase = true) &&
            !fullText.contains("Diterima", ignoreCase = true) &&
            !fullText.contains("Kredit", ignoreCase = true) &&
            !fullText.contains("Gaji", ignoreCase = true)

    // Analisis nama merchant dasar
    val merchant = when {
        // The first matching keyword wins, so this order decides which merchant a text naming two
        // of them gets.
        fullText.contains("Kopi Kenangan", ignoreCase = true) -> "Kopi Kenangan"
        fullText.contains("Starbucks", ignoreCase = true) -> "Starbucks Coffee"
        fullText.contains("Indomaret", ignoreCase = true) -> "Indomaret"
        fullText.contains("Alfamart", ignoreCase = true) -> "Alfamart"
        fullText.contains("Pertamina", ignoreCase = true) || fullText.contains("SPBU", ignoreCase = true) -> "SPBU Pertamina"
        fullText.contains("Gojek", ignoreCase = true) || fullText.contains("GoFood", ignoreCase = true) -> "Gojek / GoFood"
        fullText.contains("Grab", ignoreCase = true) -> "Grab Indonesia"
        title.isNotBlank() -> title
        else -> "Merchant QRIS/M-Banking"
    }

    // Kategorisasi best-effort
    val category = when {
        // Keyword categories are checked before the income test, so an incoming transfer whose
        // text contains "Makan" is still labelled Makanan & Minuman; the checks are plain
        // substring matches.
        fullText.contains("Kopi", ignoreCase = true) || fullText.contains("Food", ignoreCase = true) ||
        fullText.contains("Makan", ignoreCase = true) -> "Makanan & Minuman"
        fullText.contains("SPBU", ignoreCase = true) || fullText.contains("Bensin", ignoreCase = true) ||
        fullText.contains("Gojek", ignoreCase = true) -> "Transportasi"
        fullText.contains("PLN", ignoreCase = true) || fullText.contains("IndiHome", ignoreCase = true) ||
        fullText.contains("Pulsa", ignoreCase = true) -> "Tagihan & Utilitas"
        // Only texts with none of the keywords above reach here; among expenses, a mention of
        // "transfer" gives Lainnya, anything else Belanja.
        !isExpense -> "Pemasukan"
        else -> if (fullText.contains("transfer", ignoreCase = true)) "Lainnya" else "Belanja"
    }

    // Unlike the AI path, a blank title here makes the merchant a fixed QRIS/M-Banking label
    // rather than "Transaksi".
    return ParsedNotificationData(
        merchant = merchant,
        amount = amount,
        category = category,
        isExpense = isExpense,
        account = finalBankAccount,
        sourceName = finalBankAccount
    )
}
