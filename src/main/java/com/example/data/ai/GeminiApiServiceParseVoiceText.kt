/*
 * Turns one spoken transaction phrase into a ParsedNotificationData, trying the AI text service
 * first and keyword rules second. Blank input or one of the listed recognizer phrases returns a
 * zero-amount record at once. Income and outgoing-transfer keywords are detected up front, and a
 * regex builds a "Transfer dari/ke" merchant from them. These results later override the AI's
 * direction, category and weak merchant values. A null reply, an unconfigured service or any
 * parsing exception falls through to the keyword path.
 */
package com.example.data.ai

import com.example.data.AppDataRepository
import com.example.data.DeteksiAkun
import java.util.regex.Pattern
import org.json.JSONObject

suspend fun GeminiApiService.parseVoiceTextBody(voiceText: String): ParsedNotificationData {
    val cleanText = voiceText.trim()
    val lowercaseText = cleanText.lowercase()

    // The first phrase must equal the whole trimmed, lowercased text, while the others may appear
    // anywhere in it.
    if (cleanText.isBlank() || 
        lowercaseText == "silakan bicara..." ||
        lowercaseText.contains("tidak ada suara") ||
        lowercaseText.contains("layanan pengenal") ||
        lowercaseText.contains("mendengarkan ucapan")) {
        return ParsedNotificationData(
            merchant = "Pencatatan Suara",
            amount = 0L,
            category = "Lainnya",
            isExpense = true,
            account = AppDataRepository.getInstance().akunDefault(),
            sourceName = "Suara"
        )
    }

    val incomeKeywords = listOf("transfer dari", "kiriman dari", "dapat transfer", "terima transfer", "uang masuk", "pemasukan", "gaji", "dapat uang", "penjualan", "kredit", "bonus")
    val expenseKeywords = listOf("transfer ke", "kirim ke", "bayar ke", "transfer untuk")
    
    // These are plain substring checks, so when both kinds of keyword appear, hasIncome wins in
    // every later branch.
    val hasIncome = incomeKeywords.any { lowercaseText.contains(it) }
    val hasExpenseTransfer = expenseKeywords.any { lowercaseText.contains(it) }

    var merchantTransferAsli = ""
    if (hasIncome) {
        // Captures the shortest run of letters, digits and spaces after the keyword, stopping at
        // an amount word, "ke", "rekening", a digit, "rp" or the end of the text; for "transfer
        // dari warung sebesar 50000" group 1 is "warung", giving "Transfer dari warung".
        val pattern = Pattern.compile("(?:transfer\\s+dari|kiriman\\s+dari|dari)\\s+([a-zA-Z0-9\\s]+?)(?:\\s+(?:sebesar|senilai|seharga|sejumlah|ke|rekening|\\d|rp)|$)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        val matcher = pattern.matcher(cleanText)
        if (matcher.find()) {
            val rawName = matcher.group(1)?.trim()
            if (!rawName.isNullOrBlank()) {
                merchantTransferAsli = "Transfer dari $rawName"
            } else {
                merchantTransferAsli = "Transfer Masuk"
            }
        } else {
            merchantTransferAsli = "Transfer Masuk"
        }
    } else if (hasExpenseTransfer) {
        // Same shape as the income pattern but stops at "dari" instead of "ke"; "kirim ke toko
        // 20000" yields "Transfer ke toko".
        val pattern = Pattern.compile("(?:transfer\\s+ke|kirim\\s+ke|bayar\\s+ke)\\s+([a-zA-Z0-9\\s]+?)(?:\\s+(?:sebesar|senilai|seharga|sejumlah|dari|rekening|\\d|rp)|$)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        val matcher = pattern.matcher(cleanText)
        if (matcher.find()) {
            val rawName = matcher.group(1)?.trim()
            if (!rawName.isNullOrBlank()) {
                merchantTransferAsli = "Transfer ke $rawName"
            } else {
                merchantTransferAsli = "Transfer Keluar"
            }
        } else {
            merchantTransferAsli = "Transfer Keluar"
        }
    }

    // When the service is not configured, or when it returns null, control goes straight to the
    // keyword fallback below.
    if (DataAiService.isConfigured()) {
        val prompt = """
        Dari ucapan pencatatan transaksi ini, keluarkan HANYA JSON tanpa markdown:
        {"merchant":"","amount":0,"category":"","isExpense":true}
        Aturan penting:
        - amount: angka nominal rupiah bulat tanpa titik/Rp/koma (misal: 100000, 25000). Jika tidak ada nominal sebutkan 0.
        - 'transfer dari X': uang MASUK (isExpense=false, category='Pemasukan', merchant='Transfer dari X').
        - 'transfer ke X': uang KELUAR (isExpense=true, merchant='Transfer ke X').
        - category pilihan: Makanan & Minuman, Transportasi, Belanja, Tagihan & Utilitas, Pemasukan, Lainnya.

        Ucapan: "$cleanText"
      """.trimIndent()

        val raw = DataAiService.generateText(
            prompt,
            "Pengklasifikasi transaksi suara Indonesia. Balas hanya JSON valid."
        )
        if (raw != null) {
            try {
                // Strips code fences, then keeps the text from the first '{' to the last '}' so
                // that surrounding prose is dropped; without such a pair the whole string is
                // parsed and may throw.
                val cleanJson = raw.replace("```json", "").replace("```", "").trim()
                val jsonStart = cleanJson.indexOf('{')
                val jsonEnd = cleanJson.lastIndexOf('}')
                val jsonContent = if (jsonStart >= 0 && jsonEnd > jsonStart) cleanJson.substring(jsonStart, jsonEnd + 1) else cleanJson
                val json = JSONObject(jsonContent)
                
                // Tries "amount", then "nominal", then "total", moving on whenever the value is
                // zero or negative.
                var amount = json.angkaJson("amount")
                if (amount <= 0L) amount = json.angkaJson("nominal")
                if (amount <= 0L) amount = json.angkaJson("total")
                val semua = semuaNominal(cleanText)
                // The AI amount is replaced when it is not positive, or when the text yields
                // numbers and the AI value is none of them; AI 50000 with text numbers [2, 25000]
                // becomes 25000, the last one found.
                if (amount <= 0L || (semua.isNotEmpty() && amount !in semua && semua.last() > 0)) {
                    amount = if (semua.isNotEmpty()) semua.last() else parseIndonesianSpokenNumber(cleanText)
                }
                // If the amount is still not positive, spoken-number parsing and then generic
                // extraction are tried in turn.
                if (amount <= 0L) amount = parseIndonesianSpokenNumber(cleanText)
                if (amount <= 0L) amount = extractAmountFromText(cleanText)

                var mrc = json.optString("merchant").trim()
                var isExp = json.optBoolean("isExpense", !hasIncome)
                var cat = json.optString("category", "Lainnya").trim()
                if (cat.isBlank()) cat = "Lainnya"

                // Keyword flags override the AI: income forces isExpense false and category
                // Pemasukan, and a blank, default or opposite-direction merchant is swapped for
                // the regex-derived name.
                if (hasIncome) {
                    if (mrc.isBlank() || mrc == "Pencatatan Suara" || mrc.equals("Transfer Keluar", ignoreCase = true)) {
                        mrc = merchantTransferAsli.ifBlank { "Transfer Masuk" }
                    }
                    isExp = false
                    cat = "Pemasukan"
                } else if (hasExpenseTransfer) {
                    if (mrc.isBlank() || mrc == "Pencatatan Suara" || mrc.equals("Transfer Masuk", ignoreCase = true)) {
                        mrc = merchantTransferAsli.ifBlank { "Transfer Keluar" }
                    }
                    // Expense transfers force isExpense true but keep the AI category.
                    isExp = true
                } else if (mrc.isBlank()) {
                    mrc = "Pencatatan Suara"
                }

                // Any exception from JSON parsing through here is swallowed, so the keyword
                // fallback below runs instead.
                val matchedAccount = DeteksiAkun.dariTeks(cleanText)
                return ParsedNotificationData(
                    merchant = mrc, amount = amount, category = cat, isExpense = isExp,
                    account = matchedAccount ?: AppDataRepository.getInstance().akunDefault(), sourceName = "Suara"
                )
            } catch (_: Exception) {}
        }
    }

    // Keyword-based fallback when the AI result is unavailable or unparsable
    val nominal = semuaNominal(cleanText).firstOrNull() ?: 0L
    // The AI path prefers the last number in the text, but this path takes the first one, then
    // tries spoken-number parsing, then generic extraction.
    val finalAmount = if (nominal > 0L) nominal else parseIndonesianSpokenNumber(cleanText)
    val amount = if (finalAmount > 0L) finalAmount else extractAmountFromText(cleanText)

    // Besides the income keywords, any occurrence of "masuk" or "terima" marks the entry as
    // income.
    var isIncome = hasIncome || lowercaseText.contains("masuk") || lowercaseText.contains("terima")
    var isExp = !isIncome
    
    var inferredMerchant = merchantTransferAsli
    if (inferredMerchant.isBlank()) {
        // This runs only when no transfer keyword set a merchant; the branches are substring
        // checks tried in order, so the first matching group decides the label.
        inferredMerchant = when {
            lowercaseText.contains("bensin") || lowercaseText.contains("spbu") || lowercaseText.contains("pertalite") || lowercaseText.contains("pertamax") -> "SPBU Pertamina"
            lowercaseText.contains("kopi") -> "Kopi Kenangan"
            lowercaseText.contains("makan") || lowercaseText.contains("bakmi") || lowercaseText.contains("nasi") || lowercaseText.contains("warteg") -> "Kuliner / Makan"
            lowercaseText.contains("gaji") -> "Gaji Bulanan"
            lowercaseText.contains("pemasukan") -> "Pemasukan Tunai"
            lowercaseText.contains("transfer") -> if (isIncome) "Transfer Masuk" else "Transfer Keluar"
            lowercaseText.contains("pulsa") || lowercaseText.contains("listrik") || lowercaseText.contains("pln") || lowercaseText.contains("kuota") -> "Tagihan & Pulsa"
            lowercaseText.contains("belanja") || lowercaseText.contains("minimarket") || lowercaseText.contains("indomaret") || lowercaseText.contains("alfamart") -> "Belanja Kebutuhan"
            else -> if (isIncome) "Pemasukan Tunai / Transfer" else "Pengeluaran Tunai"
        }
    }

    // Income always maps to Pemasukan; otherwise the first matching keyword group picks the
    // category, independently of the merchant chosen above.
    val category = when {
        isIncome -> "Pemasukan"
        lowercaseText.contains("bensin") || lowercaseText.contains("spbu") || lowercaseText.contains("gojek") || lowercaseText.contains("grab") || lowercaseText.contains("ongkos") -> "Transportasi"
        lowercaseText.contains("makan") || lowercaseText.contains("kopi") || lowercaseText.contains("kuliner") || lowercaseText.contains("nasi") -> "Makanan & Minuman"
        lowercaseText.contains("belanja") || lowercaseText.contains("supermarket") || lowercaseText.contains("indomaret") || lowercaseText.contains("alfamart") -> "Belanja"
        lowercaseText.contains("pulsa") || lowercaseText.contains("listrik") || lowercaseText.contains("pln") || lowercaseText.contains("air") || lowercaseText.contains("tagihan") -> "Tagihan & Utilitas"
        else -> "Lainnya"
    }

    val matchedAccount = DeteksiAkun.dariTeks(cleanText)
    // This path labels the source "Input Suara", while the AI path and the early return use
    // "Suara".
    return ParsedNotificationData(
        merchant = inferredMerchant, amount = amount, category = category, isExpense = isExp,
        account = matchedAccount ?: AppDataRepository.getInstance().akunDefault(), sourceName = "Input Suara"
    )
}
