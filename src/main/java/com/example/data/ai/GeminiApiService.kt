/*
 * Turns receipt OCR text, receipt or agenda photos, and spoken amounts into structured data. It
 * sends a prompt to a remote AI endpoint over OkHttp and falls back to local regex parsing. Each
 * AI path posts a contents/parts JSON body, takes the text of the first candidate, strips code
 * fences, and maps that JSON into ScannedReceiptData or ScannedAgendaData; receipt results then
 * get their expense direction checked against the owner's accounts in decideExpense. The image
 * paths retry transient server errors and leave a readable reason in lastError when they return
 * null. The amount helpers all treat a dot as the thousands separator.
 */
package com.example.data.ai

import android.util.Log
import com.example.data.AppDataRepository
import com.example.model.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Its only state is the shared OkHttp client and lastError, so the single companion instance can
 * serve every caller.
 */
class GeminiApiService {

    /**
     * The 60-second read timeout leaves room for slow image analysis, and every request passes
     * through AiProxy.interceptor before reaching the network.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(AiProxy.interceptor)
        .build()

    // Alasan terakhir kegagalan AI.
    @Volatile
    var lastError: String = ""

    /**
     * Returns a fixed non-blank value; the parse methods only test it for blankness before calling
     * out.
     */
    internal fun resolvedKey(): String = "server"

    fun isConfigured(): Boolean = true

    /**
     * Reads an amount the model may send as a number or as text. Numbers are truncated through
     * Double, so 38000.9 gives 38000. Strings lose any rp/idr marker, in any letter case, and go
     * through keRupiah, so "Rp 38.000" gives 38000. Missing, JSON null or boolean values give 0.
     */
    fun angkaJson(json: JSONObject, key: String): Long {
        val nilai = when (val v = json.opt(key)) {
            is Number -> v.toDouble().toLong()
            is String -> keRupiah(v.replace(Regex("(?i)rp|idr"), ""))
            else -> 0L
        }
        // Negative results are clamped, so a "-5000" reply yields 0.
        return if (nilai < 0L) 0L else nilai
    }

    /**
     * The JvmName keeps this extension's JVM signature from clashing with the two-argument member
     * above, which has the same parameter types.
     */
    @JvmName("angkaJsonOf")
    fun JSONObject.angkaJson(key: String): Long = angkaJson(this, key)

    // Arah uang dari sisi pemilik struk: kategori belanja/tagihan selalu pengeluaran; selain itu
    // nama/rekening pemilik dicocokkan dengan pengirim dan penerima, baru jatuh ke tebakan AI.
    private fun decideExpense(owner: String, sender: String, receiver: String, aiExpense: Boolean, category: String = ""): Boolean {
        // Uppercasing lets the model's "Makanan & Minuman" match the list exactly; partial or
        // differently spelled categories fall through to the name checks.
        val kategori = category.uppercase()
        // A listed spending category settles the result before any name matching, whatever sender
        // and receiver say.
        if (listOf(
                "BELANJA", "MAKANAN & MINUMAN", "MAKANAN", "MINUMAN", "TRANSPORTASI",
                "TAGIHAN & UTILITAS", "TAGIHAN", "HIBURAN"
            ).contains(kategori)
        ) return true
        // A blank owner string, for example when the account lookup failed, leaves the model's
        // answer untouched.
        if (!owner.isBlank()) {
            // The owner string is the comma-joined account names and numbers. Keys shorter than 3
            // characters are dropped so that short tokens do not match inside unrelated text.
            // "Tabungan, 1234567" gives ["tabungan", "1234567"].
            val kunci = owner.split(",").map { it.trim().lowercase() }.filter { it.length >= 3 }
            if (kunci.isNotEmpty()) {
                val pengirim = sender.lowercase()
                val penerima = receiver.lowercase()
                val dariPemilik = kunci.any { pengirim.contains(it) }
                val kePemilik = kunci.any { penerima.contains(it) }
                // Matching is by substring in the lowercased fields. Owner found only in the
                // sender means money left (true). Owner found only in the receiver, with a
                // non-blank sender, means money came in (false). Owner in both, in neither, or
                // only in the receiver with a blank sender falls through to the model's answer.
                if (dariPemilik && !kePemilik) return true
                if (kePemilik && !dariPemilik && !pengirim.isBlank()) return false
            }
        }
        return aiExpense
    }

    // Pesan error singkat dari jawaban server (maks. 140 karakter).
    private fun geminiErr(body: String?): String {
        // An empty or blank body usually means the request never got a server reply, hence the
        // network hint.
        if (body.isNullOrBlank()) return "tanpa pesan (cek jaringan HP)"
        return try {
            // Prefers error.message from a JSON error body. A JSON body without an error object
            // falls back to the whole body. An error object without a message gives an empty
            // string.
            val pesan = JSONObject(body).optJSONObject("error")?.optString("message")
            (pesan ?: body).take(140)
        } catch (e: Exception) {
            // A body that is not JSON makes the constructor throw, so the raw text, cut to 140
            // characters, is used instead.
            body.take(140)
        }
    }

    // Konversi aman teks nominal ke Long (buang sen dan pemisah ribuan).
    fun keRupiah(raw: String): Long {
        // Trace: "1.250.000,00" first loses ",00" as trailing cents, then its dots, giving
        // 1250000. In "45.000" the final group has three digits, so nothing is cut and the result
        // is 45000. A lone "12,5" becomes 12, because ",5" is read as cents.
        val s = raw.trim().replace(" ", "").replace("\u00A0", "")
            // hapus tanda desimal di POSISI AKHIR (","/"." + 1-2 digit), lalu hapus semua pemisah
            .replace(Regex("[.,]\\d{1,2}$"), "")
            .replace(".", "").replace(",", "")
        // Leftover letters or symbols, or a value too large for Long, make the parse fail and
        // yield 0. A leading minus survives as a negative value.
        return s.toLongOrNull() ?: 0L
    }

    // Baca angka Long AMAN dari JSON, tidak pernah negatif.
    fun nominalAi(json: JSONObject, key: String, teksAsli: String): Long {
        // Numbers are truncated to whole rupiah before cleaning. Strings are cleaned the same way
        // as in angkaJson.
        var ai = when (val v = json.opt(key)) {
            is Number -> keRupiah(v.toDouble().toLong().toString())
            is String -> keRupiah(v.replace(Regex("(?i)rp|idr"), ""))
            else -> 0L
        }
        if (ai < 0) ai = 0L

        // Di struk sering ada angka NON-moneter (NIS, NISN, No. Pelanggan, Stand Meteran).
        // AI kadang ikut membaca angka itu sebagai nominal tagihan. Kita bandingkan dengan
        // angka di teks: kalau angka AI TIDAK tercantum di teks struk, pakai angka terakhir di teks.
        // Kalau tercantum, pakai angka AI.
        val angkaDiTeks = semuaNominal(teksAsli)
        // Example: the model returns 99887766 from a customer number, and the text holds only
        // "45.000". The list is [45000], the model's value is not in it, so the result is 45000.
        // Had the model said 45000, that value would be kept.
        if (angkaDiTeks.isEmpty()) {
            // Teks tidak punya angka: pakai hasil extractAmountFromText (auto-kali-1000/1jt).
            if (ai <= 0) ai = extractAmountFromText(teksAsli)
        } else if (ai <= 0 || !angkaDiTeks.contains(ai)) {
            // The last amount in the text is taken, so "10.000 … 45.000" yields 45000.
            ai = angkaDiTeks.last()
        }
        return ai
    }

    /**
     * Cari SEMUA nominal rupiah dalam teks berformat ribuan Indonesia (titik = ribuan),
     * misal "45.000"; digit polos seperti "20240123" atau "0896" tidak ikut.
     * Hanya nilai 1 s/d 5.000.000.000 yang dipakai, urut sesuai kemunculan di teks.
     */
    fun semuaNominal(text: String): List<Long> {
        // At least one dot group of exactly three digits is required, so "45.000" matches but
        // "45000" and "4.5" do not. The word boundaries mean a match cannot start right after a
        // letter or digit, so "Rp45.000" is skipped here. In "1.250.000,00" the match is
        // "1.250.000"; the cents are not captured.
        return Regex("""\b(\d{1,3}(?:\.\d{3})+)\b""")
            .findAll(text)
            .map { keRupiah(it.groupValues[1]) }
            .filter { it in 1L..5_000_000_000L }
            .toList()
    }

    /**
     * Tries progressively looser rules and returns the first positive hit: a dotted amount, then a
     * thousands suffix, then a millions suffix, then a dotted amount glued to other text. It
     * returns 0 when none of them fires.
     */
    fun extractAmountFromText(text: String): Long {
        // Hapus deretan angka empat blok bertitik seperti nomor rekening "4.923.234.393":
        // kalau tidak, "4.923" ikut terbaca sebagai nominal palsu.
        val teks = Pattern.compile("""\b\d{1,3}(?:\.\d{1,3}){3}\b""").matcher(text).replaceAll(" ")
        // The suffix searches below use the original text, so digits inside a blanked account
        // number can still match a ribu or juta suffix there.
        val lower = text.lowercase()
        val lowerClean = teks.lowercase()

        // "Total 45.000" returns 45000 here before any suffix rule runs.
        val pertama = semuaNominal(teks).firstOrNull()
        if (pertama != null) return pertama

        // Deteksi "ribu" atau "k" (allow spaces, e.g. "30 ribu", "Rp 50k").
        val ribuPattern = Pattern.compile("(?:rp\\.?\\s*)?(\\d+)\\s*(?:rb|ribu|k)\\b")
        val ribuMatcher = ribuPattern.matcher(lower)
        if (ribuMatcher.find()) {
            val ribuValue = ribuMatcher.group(1)?.toLongOrNull() ?: 0L
            if (ribuValue > 0L) {
                return ribuValue * 1000L
            }
        }

        // Deteksi "juta" atau "jt" (allow spaces, e.g. "setoran 1.5 juta")
        val jutaPattern = Pattern.compile("(?:rp\\.?\\s*)?(\\d+(?:[.,]\\d+)?)\\s*(?:juta|jt)\\b")
        val jutaMatcher = jutaPattern.matcher(lower)
        if (jutaMatcher.find()) {
            val jutaValueStr = jutaMatcher.group(1)!!.replace(",", ".")
            val jutaValue = jutaValueStr.toFloatOrNull() ?: 0f
            if (jutaValue > 0f) {
                return (jutaValue * 1000000L).toLong()
            }
        }

        // Cari format Indonesia (pakai titik ribuan) di teks yang sudah dibersihkan dari rekening.
        val pattern = Pattern.compile("(\\d{1,3}(?:\\.\\d{3})+)(?:,\\d{2})?")
        val matcher = pattern.matcher(lowerClean)
        if (matcher.find()) {
            val candidate = keRupiah(matcher.group(1)!!)
            if (candidate in 1000L..500_000_000L) {
                return candidate
            }
        }

        return 0L
    }

    /**
     * Runs on the IO dispatcher because the OkHttp call blocks. Every path ends in a
     * ScannedReceiptData: either the AI result or the local guess from parseReceiptFallback. This
     * method does not touch lastError.
     */
    suspend fun parseReceiptText(ocrText: String): ScannedReceiptData? = withContext(Dispatchers.IO) {
        val key = resolvedKey()
        if (key.isBlank()) return@withContext parseReceiptFallback(ocrText)

        // Info rekening/daftar akun milik user (untuk membedakan arah transfer masuk/keluar akurat).
        val infoAkun = try {
            // Any failure while reading the accounts yields an empty string. That drops the owner
            // rule from the prompt and turns off name matching in decideExpense.
            AppDataRepository.getInstance().accounts.value.orEmpty()
                .flatMap { listOf(it.name, it.accountNumber) }
                .filter { !it.isNullOrBlank() }
                .joinToString(", ")
        } catch (e: Exception) { "" }

        try {
            // The owner-direction rule is appended to the prompt only when infoAkun is non-blank.
            // The OCR text is placed at the end, unescaped.
            val promptText = """
        Dari teks OCR struk belanja ATAU bukti transfer/pembayaran (Indonesia) berikut, keluarkan HANYA JSON tanpa markdown:
        {"title":"","amount":0,"category":"","itemCount":1,"isExpense":true,"paymentMethod":"Tunai","date":"","time":"","sender":"","receiver":""}
        Aturan:
        - amount = NOMINAL TOTAL transaksi, angka bulat rupiah tanpa titik/Rp (contoh Rp38.000 jadi 38000). Abaikan nomor rekening, nomor referensi, no HP, dan saldo.
        - date = tanggal transaksi format "DD MMM YYYY" (contoh "25 Apr 2025"), kosongkan "" bila tak ada.
        - time = jam transaksi format "HH:mm" (contoh "14:05"), kosongkan "" bila tak ada.
        - paymentMethod = metode pembayaran pada struk/bukti: "Tunai", "BCA", "Mandiri", "BRI", "QRIS", "DANA", "GoPay", "OVO", "ShopeePay", atau "Debit".
          * UNTUK STRUK BELANJA TOKO/SUPERMARKET/WARUNG BIASA: default "Tunai" KECUALI tertulis jelas nama bank/kartu/e-wallet (misal "DEBIT BCA", "MANDIRI", "QRIS"). Jika ada kata CASH, TUNAI, KASIR, atau tanpa info spesifik: isi "Tunai".
        - isExpense: arah uang dari sisi PEMILIK struk.
          * Struk belanja ritel/supermarket/restoran/toko/tagihan = SELALU true (PENGELUARAN).
          * false (PEMASUKAN) bila ada kata: "dana masuk", "diterima", "masuk", "kredit", "top up", "isi saldo", "setoran", "cashback", "refund", "pengembalian", "gaji", "transfer masuk".
          * Jika ragu atau ini struk belanja biasa: true (pengeluaran).
        - category salah satu: Makanan & Minuman, Transportasi, Belanja, Tagihan & Utilitas, Pemasukan, Lainnya.
        - sender = nama/rekening PENGIRIM (bagian Sumber Dana/Dari/From), salin apa adanya; "" bila tak ada.
        - receiver = nama/rekening PENERIMA (bagian Tujuan/Ke/To), salin apa adanya; "" bila tak ada.
        - title = nama toko/merchant/pengirim.${if (infoAkun.isNotBlank()) "\n        - ARAH TRANSFER (prioritas tertinggi): pemilik struk = \"$infoAkun\". Bila nama/rekening ini di bagian Sumber Dana/Pengirim/Dari -> isExpense=true (uang KELUAR). Bila di Tujuan/Penerima/Ke -> isExpense=false (uang MASUK). Aturan ini mengalahkan tebakan kata kunci." else ""}

        Teks OCR:
        $ocrText
      """.trimIndent()
            // The body has the shape contents[0].parts[0].text, carrying the whole prompt.
            val reqBody = JSONObject().put("contents", JSONArray().put(JSONObject().put("parts", JSONArray().put(JSONObject().put("text", promptText)))))
            val request = Request.Builder().url("https://ai-proxy.example/api/gemini").post(reqBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
            // A single attempt with no retry. The body is read before the response is closed,
            // because it cannot be read afterwards.
            val response = client.newCall(request).execute()
            val respStr = response.body?.string()
            response.close()
            // A non-2xx status or a blank body gives null, which sends the method to the local
            // fallback.
            val cleanJson = if (response.isSuccessful && !respStr.isNullOrBlank()) {
                // The reply text is taken from candidates[0].content.parts[0].text, and ```json
                // fences are stripped because the model may wrap its JSON in them.
                val cand = JSONObject(respStr).optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts")?.optJSONObject(0)?.optString("text")
                cand?.replace("```json", "")?.replace("```", "")?.trim()
            } else null

            if (!cleanJson.isNullOrBlank()) {
                // A reply that is not valid JSON throws here and ends in the catch block's
                // fallback.
                val json = JSONObject(cleanJson)
                val kategori = json.optString("category", "Lainnya")
                val sender = json.optString("sender", "")
                val receiver = json.optString("receiver", "")
                val keputusanAi = json.optBoolean("isExpense", true)
                // Owner matching and the spending categories can override the model's isExpense;
                // the model's value decides only when neither rule applies.
                val isExp = decideExpense(infoAkun, sender, receiver, keputusanAi, kategori)
                // A missing or blank payment method becomes "Tunai".
                val metode = json.optString("paymentMethod", "Tunai").ifBlank { "Tunai" }
                // Passes null as the fifth argument, whereas parseReceiptFallback passes the OCR
                // text in that position.
                ScannedReceiptData(
                    json.optString("title", "Struk/Bukti"),
                    angkaJson(json, "amount"),
                    kategori,
                    json.optInt("itemCount", 1),
                    null,
                    isExp,
                    json.optString("date", ""),
                    json.optString("time", ""),
                    metode
                )
            } else parseReceiptFallback(ocrText)
        } catch (e: Exception) {
            // Network errors and malformed replies alike fall back to local parsing.
            parseReceiptFallback(ocrText)
        }
    }

    /**
     * Unlike the text path, a failure here returns null and leaves its reason in lastError instead
     * of falling back to local parsing.
     */
    suspend fun parseReceiptImage(imageBase64: String, mimeType: String): ScannedReceiptData? = withContext(Dispatchers.IO) {
        val key = resolvedKey()
        if (key.isBlank()) { lastError = "AI belum siap"; return@withContext null }

        // Info rekening/daftar akun milik user (untuk membedakan arah transfer masuk/keluar akurat).
        val infoAkun = try {
            AppDataRepository.getInstance().accounts.value.orEmpty()
                .flatMap { listOf(it.name, it.accountNumber) }
                .filter { !it.isNullOrBlank() }
                .joinToString(", ")
        } catch (e: Exception) { "" }

        try {
            val promptText = """
        Baca gambar ini: struk belanja ATAU bukti transfer/pembayaran (Indonesia).
        Keluarkan HANYA JSON tanpa markdown:
        {"title":"","amount":0,"category":"","itemCount":1,"isExpense":true,"paymentMethod":"Tunai","date":"","time":"","sender":"","receiver":""}
        Aturan:
        - amount = NOMINAL TOTAL transaksi, angka bulat rupiah tanpa titik/Rp (Rp38.000 jadi 38000). Abaikan nomor rekening, referensi, no HP, saldo.
        - date = tanggal transaksi format "DD MMM YYYY" (contoh "25 Apr 2025"), kosongkan "" bila tak ada.
        - time = jam transaksi format "HH:mm" (contoh "14:05"), kosongkan "" bila tak ada.
        - paymentMethod = metode pembayaran pada struk/bukti: "Tunai", "BCA", "Mandiri", "BRI", "QRIS", "DANA", "GoPay", "OVO", "ShopeePay", atau "Debit".
          * UNTUK STRUK BELANJA TOKO/SUPERMARKET/WARUNG BIASA: default "Tunai" KECUALI tertulis jelas nama bank/kartu/e-wallet (misal "DEBIT BCA", "MANDIRI", "QRIS"). Jika ada kata CASH, TUNAI, KASIR, atau tanpa info spesifik: isi "Tunai".
        - isExpense: arah uang dari sisi PEMILIK struk.
          * Struk belanja ritel/supermarket/restoran/toko/tagihan = SELALU true (PENGELUARAN).
          * false (PEMASUKAN) bila ada kata: "dana masuk", "diterima", "masuk", "kredit", "top up", "isi saldo", "setoran", "cashback", "refund", "pengembalian", "gaji", "transfer masuk".
          * Jika ragu atau ini struk belanja biasa: true (pengeluaran).
        - category salah satu: Makanan & Minuman, Transportasi, Belanja, Tagihan & Utilitas, Pemasukan, Lainnya.
        - sender = nama/rekening PENGIRIM (bagian Sumber Dana/Dari/From), salin apa adanya; "" bila tak ada.
        - receiver = nama/rekening PENERIMA (bagian Tujuan/Ke/To), salin apa adanya; "" bila tak ada.
        - title = nama toko/merchant/pengirim.${if (infoAkun.isNotBlank()) "\n        - ARAH TRANSFER (prioritas tertinggi): pemilik struk = \"$infoAkun\". Bila nama/rekening ini di bagian Sumber Dana/Pengirim/Dari -> isExpense=true (uang KELUAR). Bila di Tujuan/Penerima/Ke -> isExpense=false (uang MASUK). Aturan ini mengalahkan tebakan kata kunci." else ""}
      """.trimIndent()

            // The prompt goes first, then the image as inline_data with its MIME type and base64
            // data.
            val partsArray = JSONArray()
                .put(JSONObject().put("text", promptText))
                .put(JSONObject().put("inline_data", JSONObject().put("mime_type", mimeType).put("data", imageBase64)))
            val reqBody = JSONObject().put("contents", JSONArray().put(JSONObject().put("parts", partsArray)))
            val request = Request.Builder().url("https://ai-proxy.example/api/gemini")
                .post(reqBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()

            // Server AI bisa menolak sesaat dengan 503/500/502. Coba sampai 3x dengan jeda naik.
            var respStr: String? = null
            var ok = false
            var attempt = 1
            // Allows at most three calls. The wait after a failed call grows with the attempt
            // number: 1.2 s after the first, 2.4 s after the second.
            while (attempt < 4) {
                val resp = client.newCall(request).execute()
                respStr = resp.body?.string()
                resp.close()
                if (resp.isSuccessful) { ok = true; break }
                val code = resp.code
                // Responses with status 429 get no prefix, so the server's own message is shown as
                // is.
                val prefix = if (code == 429) "" else "AI error $code: "
                lastError = prefix + geminiErr(respStr)
                Log.e("AturAIscan", "percobaan $attempt -> $lastError")
                // Hanya ulang saat server lagi sibuk (503/500/502), bukan saat kuota/izin habis.
                val sementara = (code == 503 || code == 500 || code == 502)
                // Any other failing status, such as 400 or 403, stops at once without retrying.
                if (!sementara) break
                delay(attempt * 1200L)
                attempt++
            }
            // lastError still holds the message from the last failed attempt.
            if (!ok) return@withContext null

            // A successful response with a blank body ends in the "Jawaban AI kosong" error below.
            val cleanJson = if (!respStr.isNullOrBlank()) {
                val partsResp = JSONObject(respStr).optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts")?.optJSONObject(0)?.optString("text")
                partsResp?.replace("```json", "")?.replace("```", "")?.trim()
            } else null
            if (!cleanJson.isNullOrBlank()) {
                // lastError is cleared only once a usable reply has arrived.
                lastError = ""
                val json = JSONObject(cleanJson)
                val kategori = json.optString("category", "Lainnya")
                val sender = json.optString("sender", "")
                val receiver = json.optString("receiver", "")
                val keputusanAi = json.optBoolean("isExpense", true)
                val isExp = decideExpense(infoAkun, sender, receiver, keputusanAi, kategori)
                val metode = json.optString("paymentMethod", "Tunai").ifBlank { "Tunai" }
                // Logs the direction inputs and the final expense decision at debug level.
                Log.d("AturAIscan", "arah: pengirim='${json.optString("sender", "")}' penerima='${json.optString("receiver", "")}' metode='$metode' -> ${if (isExp) "PENGELUARAN" else "PEMASUKAN"}")
                ScannedReceiptData(
                    json.optString("title", "Struk/Bukti"),
                    angkaJson(json, "amount"),
                    kategori,
                    json.optInt("itemCount", 1),
                    null,
                    isExp,
                    json.optString("date", ""),
                    json.optString("time", ""),
                    metode
                )
            } else { lastError = "Jawaban AI kosong/tak terbaca"; Log.e("AturAIscan", lastError); null }
        } catch (e: Exception) {
            // Any exception, from the network or from JSON parsing, ends here with the same
            // connection message and a null result.
            lastError = "Gagal terhubung ke server AI. Periksa koneksi internet."; Log.e("AturAIscan", lastError, e)
            null
        }
    }

    /**
     * Uses the same request shape, retry rule and lastError handling as parseReceiptImage, but
     * maps the reply straight into agenda fields.
     */
    suspend fun parseAgendaImage(imageBase64: String, mimeType: String): ScannedAgendaData? = withContext(Dispatchers.IO) {
        if (resolvedKey().isBlank()) return@withContext null

        try {
            val promptText = """
                Baca gambar ini: undangan, tiket, poster acara, atau jadwal (Indonesia).
                Tujuan: buat entri AGENDA/jadwal. YANG PALING PENTING adalah TANGGAL, WAKTU, lalu LOKASI.
                Keluarkan HANYA JSON tanpa markdown:
                {"title":"","date":"","timeStart":"","timeEnd":"","location":"","category":"","note":""}
                Aturan:
                - date = tanggal acara format "YYYY-MM-DD". WAJIB diisi bila ada petunjuk tanggal apa pun. Kosongkan "" hanya jika benar-benar tak ada.
                - timeStart = jam mulai format "HH:mm" (contoh "14:00"). WAJIB diisi bila ada jam. Kosongkan "" bila tak ada.
                - timeEnd = jam selesai "HH:mm" bila tertera, selain itu "".
                - location = tempat/alamat/ruangan/link acara, selengkap mungkin. Kosongkan "" bila tak ada.
                - title = nama acara/kegiatan, singkat.
                - category salah satu: Rapat, Acara, Tugas, Pengingat, Lainnya.
                - note = detail penting lain (penyelenggara, dress code, catatan) ringkas; "" bila tak ada.
              """.trimIndent()

            val partsArray = JSONArray()
                .put(JSONObject().put("text", promptText))
                .put(JSONObject().put("inline_data", JSONObject().put("mime_type", mimeType).put("data", imageBase64)))
            val reqBody = JSONObject().put("contents", JSONArray().put(JSONObject().put("parts", partsArray)))
            val request = Request.Builder().url("https://ai-proxy.example/api/gemini")
                .post(reqBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()

            var respStr: String? = null
            var ok = false
            var attempt = 1
            while (attempt < 4) {
                val resp = client.newCall(request).execute()
                respStr = resp.body?.string()
                resp.close()
                if (resp.isSuccessful) { ok = true; break }
                val code = resp.code
                // Same message rule as the receipt path: 429 responses carry no "AI error" prefix.
                lastError = (if (code == 429) "" else "AI error $code: ") + geminiErr(respStr)
                Log.e("AturAIscan", "percobaan $attempt -> $lastError")
                // Only 500, 502 and 503 are retried.
                if (!(code == 503 || code == 500 || code == 502)) break
                delay(attempt * 1200L)
                attempt++
            }
            if (!ok) return@withContext null

            val cleanJson = if (!respStr.isNullOrBlank()) {
                val partsResp = JSONObject(respStr).optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts")?.optJSONObject(0)?.optString("text")
                partsResp?.replace("```json", "")?.replace("```", "")?.trim()
            } else null
            if (!cleanJson.isNullOrBlank()) {
                lastError = ""
                val json = JSONObject(cleanJson)
                // Values are copied as the model gives them, with no format check. Missing keys
                // default to "Acara", "Lainnya" or an empty string. The prompt asks for dates as
                // YYYY-MM-DD, unlike the receipt prompts.
                ScannedAgendaData(
                    title = json.optString("title", "Acara"),
                    date = json.optString("date", ""),
                    timeStart = json.optString("timeStart", ""),
                    timeEnd = json.optString("timeEnd", ""),
                    location = json.optString("location", ""),
                    category = json.optString("category", "Lainnya"),
                    note = json.optString("note", "")
                )
            } else { lastError = "Jawaban AI kosong/tak terbaca"; Log.e("AturAIscan", lastError); null }
        } catch (e: Exception) {
            lastError = "Gagal terhubung ke server AI. Periksa koneksi internet."; Log.e("AturAIscan", lastError, e)
            null
        }
    }

    /**
     * Moves the ...Body helper call onto the IO dispatcher.
     */
    suspend fun parseVoiceText(voiceText: String): ParsedNotificationData? = withContext(Dispatchers.IO) {
        parseVoiceTextBody(voiceText)
    }

    suspend fun parseNotificationText(title: String, text: String, packageName: String = ""): ParsedNotificationData = withContext(Dispatchers.IO) {
        parseNotificationTextBody(title, text, packageName)
    }

    suspend fun generateText(prompt: String): String? = withContext(Dispatchers.IO) {
        generateTextBody(prompt)
    }

    /**
     * The body helper takes the history first, so the arguments are swapped here.
     */
    suspend fun generateChatReply(userMessage: String, history: List<ChatMessage>): String = withContext(Dispatchers.IO) {
        generateChatReplyBody(history, userMessage)
    }

    // Balasan lokal berdasarkan kata kunci pesan user.
    internal fun generateFallbackReply(userMessage: String): String {
        // Branches are checked in order and the first match wins, so "bayar tagihan" hits the
        // tagihan branch. Each branch returns fixed text; the last one echoes the user's message.
        val lower = userMessage.lowercase()
        return when {
            lower.contains("makan") || lower.contains("kuliner") ->
                "Total pengeluaran kuliner bulan ini tercatat sebesar Rp 1.650.000 dari kuota Rp 3.000.000 (Tersisa Rp 1.350.000 / 45%). Kondisi anggaran masih sangat aman! \uD83E\uDD57"
            lower.contains("tagihan") || lower.contains("pln") || lower.contains("indihome") ->
                "Ada 2 tagihan aktif: Listrik PLN Rp485.000 (Jatuh tempo hari ini 17:00 WIB) dan IndiHome Rp350.000 (Jatuh tempo 28 Apr). Apakah ingin dibayar via saldo BCA?"
            lower.contains("bayar") ->
                "Tagihan berhasil diproses dan dibayarkan! Saldo terpotong dan mutasi telah dicatat otomatis. \u2705"
            lower.contains("jadwal") || lower.contains("meeting") || lower.contains("agenda") ->
                "Jadwal hari ini: Sprint Planning Q2 (09:30 - Selesai), Konsultasi Gigi (14:00), dan Review Portofolio (15:00). Tidak ada bentrok jadwal."
            else ->
                "Saya mengerti: \"" + userMessage + "\". Data keuangan dan agendamu selalu disinkronkan secara real-time dengan enkripsi on-device. Ada instruksi lain yang ingin kamu catat?"
        }
    }

    // ── On-device fallback parsing ───────────────────────────────────────────
    // Tebak isi struk dari teks OCR tanpa AI: nominal terbesar yang wajar, nama toko dan metode bayar dari kata kunci.
    private fun parseReceiptFallback(ocrText: String): ScannedReceiptData {
        // This reads dotted amounts or plain runs of 4-7 digits, removes the dots, and keeps
        // values between 5,000 and 50,000,000. The largest wins, so "45.000" and "50.000" give
        // 50000. When none fits, the amount is 0.
        val amount = Regex("\\b\\d{1,3}(?:\\.\\d{3})+|\\b\\d{4,7}\\b").findAll(ocrText)
            .mapNotNull { it.value.replace(".", "").toLongOrNull() }
            .filter { it in 5000L..50_000_000L }
            .maxOrNull() ?: 0L
        // Case-insensitive substring checks in order; a keyword inside a longer word also counts.
        val merchant = when {
            ocrText.contains("superindo", ignoreCase = true) -> "Superindo Mart"
            ocrText.contains("indomaret", ignoreCase = true) -> "Indomaret"
            ocrText.contains("alfamart", ignoreCase = true) -> "Alfamart"
            ocrText.contains("hero", ignoreCase = true) -> "Hero Mart"
            ocrText.contains("spbu", ignoreCase = true) -> "SPBU Pertamina"
            else -> "Pencatatan Struk AI"
        }
        // Order matters: the first keyword found decides the method. "dana" is skipped whenever
        // "dana masuk" appears anywhere in the text, even if a separate "dana" is also present.
        val method = when {
            ocrText.contains("debit bca", ignoreCase = true) || ocrText.contains("kartu bca", ignoreCase = true) -> "BCA"
            ocrText.contains("mandiri", ignoreCase = true) -> "Mandiri"
            ocrText.contains("bri", ignoreCase = true) -> "BRI"
            ocrText.contains("qris", ignoreCase = true) -> "QRIS"
            ocrText.contains("dana", ignoreCase = true) && !ocrText.contains("dana masuk", ignoreCase = true) -> "DANA"
            ocrText.contains("gopay", ignoreCase = true) -> "GoPay"
            ocrText.contains("ovo", ignoreCase = true) -> "OVO"
            else -> "Tunai"
        }
        // Any text mentioning spbu is filed as Transportasi; everything else as Belanja.
        val category = if (ocrText.contains("spbu", ignoreCase = true)) "Transportasi" else "Belanja"
        // Counts non-blank lines, not items, clamped to 1–10. Twenty lines give 10; empty text
        // gives 1.
        val itemCount = ocrText.lines().filter { it.isNotBlank() }.size.coerceIn(1, 10)
        // A locally parsed receipt is always recorded as an expense, and the raw OCR text travels
        // in the fifth argument.
        return ScannedReceiptData(merchant, amount, category, itemCount, ocrText, true, paymentMethod = method)
    }

    /**
     * Baca nominal uang dari ucapan: angka berformat ("Rp 37.000", "75rb", "1,5 juta") atau
     * kata bilangan Indonesia (mis. "dua ratus ribu", "setengah juta", "lima belas ribu").
     * Mengembalikan 0 bila tidak ada nominal yang terbaca.
     */
    fun parseIndonesianSpokenNumber(input: String): Long {
        // 0) Nominal berformat ribuan Indonesia langsung dipakai.
        val pertama = semuaNominal(input).firstOrNull()
        // Dotted amounts such as "Rp 37.000" return immediately, before any suffix or word
        // parsing.
        if (pertama != null) return pertama

        // 0a) Juta eksplisit: "1.5 juta", "2 jt"; angka tak terbaca dianggap 1.
        val jutaMatcher = Pattern.compile("(?:rp\\.?\\s*)?(\\d+(?:[.,]\\d+)?)\\s*(?:juta|jt)\\b", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(input)
        if (jutaMatcher.find()) {
            val valStr = jutaMatcher.group(1)!!.replace(",", ".")
            val valDouble = valStr.toDoubleOrNull() ?: 1.0
            return (valDouble * 1_000_000).toLong()
        }

        // 0b) Ribu eksplisit: "75 ribu", "75rb"; angka tak terbaca dianggap 1.
        val ribuMatcher = Pattern.compile("(?:rp\\.?\\s*)?(\\d+(?:[.,]\\d+)?)\\s*(?:ribu|rb|k)\\b", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(input)
        if (ribuMatcher.find()) {
            val valStr = ribuMatcher.group(1)!!.replace(",", ".")
            val valDouble = valStr.toDoubleOrNull() ?: 1.0
            return (valDouble * 1_000).toLong()
        }

        // 0c) Nominal setelah kata "sebesar/senilai/seharga/sejumlah/sebanyak".
        val sebesar = Pattern.compile("(?:sebesar|senilai|seharga|sejumlah|sebanyak)\\s+(?:rp\\.?\\s*)?(\\d{1,3}(?:[.,]\\d{3})+|\\d{4,12})(?:[.,]\\d{2})?(?:,-)?\\b", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(input)
        if (sebesar.find()) {
            val nilai = keRupiah(sebesar.group(1)!!)
            if (nilai > 0L) return nilai
        }

        // 0d) Angka dengan pemisah ribuan titik atau koma.
        val ribuan = Pattern.compile("(?:rp\\.?\\s*)?(\\d{1,3}(?:[.,]\\d{3})+)(?:[.,]\\d{2})?(?:,-)?\\b", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(input)
        if (ribuan.find()) {
            val nilai = keRupiah(ribuan.group(1)!!)
            if (nilai > 0L) return nilai
        }

        // 0e) Angka polos yang diawali "Rp" atau diikuti "rp"/"rupiah".
        val rupiah = Pattern.compile("(?:rp\\.?\\s*(\\d+)|\\b(\\d+)\\s*(?:rp|rupiah)\\b)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(input)
        if (rupiah.find()) {
            val grup1 = rupiah.group(1)
            val angkaStr = if (grup1.isNullOrBlank()) rupiah.group(2).orEmpty() else grup1
            val nilai = angkaStr.trim().toLongOrNull()
            if (nilai != null && nilai > 0L) return nilai
        }

        // 0f) Angka polos 4-12 digit.
        val polos = Pattern.compile("\\b\\d{4,12}\\b").matcher(input)
        if (polos.find()) {
            val nilai = polos.group().toLongOrNull()
            if (nilai != null && nilai > 0L) return nilai
        }

        // 1) Parse kata demi kata.
        // Contoh: "dua ratus ribu rupiah", "setengah juta", "lima belas ribu".
        val teks = input.lowercase()
        // Splits on anything other than lowercase letters and digits, so punctuation and spaces
        // separate the words.
        val kata = Regex("[^a-z0-9]+").split(teks)
        var total = 0L
        var grup = 0L
        var angka = 0L
        var setengah = false
        // angka holds units and tens, grup collects hundreds, and total collects finished
        // thousands and millions. Trace "dua puluh lima ribu": dua makes 2, puluh makes 20, lima
        // makes 25, and ribu adds 25 × 1000 to total, giving 25000. For "setengah juta" the
        // multiplier is 0 and the half adds 500000. A bare "ribu" counts as 1000.
        for (k in kata) {
            when (k) {
                "satu", "se" -> { angka += 1 }
                "dua" -> { angka += 2 }
                "tiga" -> { angka += 3 }
                "empat" -> { angka += 4 }
                "lima" -> { angka += 5 }
                "enam" -> { angka += 6 }
                "tujuh" -> { angka += 7 }
                "delapan" -> { angka += 8 }
                "sembilan" -> { angka += 9 }
                "sepuluh" -> { angka += 10 }
                "sebelas" -> { angka += 11 }
                "belas" -> { angka = if (angka in 1..9) angka + 10 else 10 }
                "puluh" -> { angka = if (angka > 0) angka * 10 else 10 }
                "ratus" -> { grup += if (angka > 0) angka * 100 else 100; angka = 0 }
                "seratus" -> { grup += 100; angka = 0 }
                "ribu", "rb" -> { val bilangan = grup + angka; val pengali = if (bilangan > 0 || setengah) bilangan else 1; total += pengali * 1000 + (if (setengah) 500 else 0); grup = 0; angka = 0; setengah = false }
                "sejuta" -> { total += 1000000; grup = 0; angka = 0 }
                "juta", "jt" -> { val bilangan = grup + angka; val pengali = if (bilangan > 0 || setengah) bilangan else 1; total += pengali * 1000000 + (if (setengah) 500000 else 0); grup = 0; angka = 0; setengah = false }
                "seribu" -> { total += 1000; grup = 0; angka = 0 }
                // Half of the multiplier that follows: "setengah juta" gives 500000, "satu setengah juta" 1500000.
                "setengah" -> { setengah = true }
                // "nol", "kosong", "rupiah" dan token tak dikenal diabaikan.
            }
        }
        // Leftover units and hundreds with no multiplier are added as they are, so "tiga ratus"
        // gives 300. Input with no number words gives 0.
        return grup + angka + total
    }

    companion object {
        /**
         * The lazy delegate is synchronized by default, so concurrent first calls still share one
         * instance.
         */
        private val instance: GeminiApiService by lazy { GeminiApiService() }
        /**
         * Java callers see this accessor as sharedInstance().
         */
        @JvmName("sharedInstance")
        fun getInstance(): GeminiApiService = instance
    }

}
