package com.example.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.example.data.ai.GeminiApiService
import com.example.data.ai.ScannedAgendaData
import com.example.data.ai.ScannedReceiptData
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume

/**
 * Pemindaian gambar:
 * 1) AI multimodal (Gemini) membaca gambar langsung.
 * 2) Untuk struk, kalau AI gagal: OCR di perangkat (ML Kit Latin), lalu teksnya
 *    diurai AI.
 * Kegagalan → `false` — TIDAK ada hasil palsu yang disisipkan diam-diam.
 */
object ReceiptScan {

    /**
     * Decode dengan inJustDecodeBounds dulu, lalu sampleSize biar sisi terpanjang ≤1024
     * px, kemudian JPEG kualitas 85 dalam Base64.
     */
    private fun encodeImage(context: Context, uri: Uri): String? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // If the bounds pass fails, both sizes are -1. Clamping keeps sample at 1, and the second
        // decode then yields null.
        val sisi = maxOf(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
        var sample = 1
        // Halves in powers of two. A 3000 px side gives sample 4 and decodes to 750 px. Sides of
        // 1024 px or less keep sample 1.
        while (sisi / sample > 1024) sample *= 2
        val decode = BitmapFactory.Options().apply { inSampleSize = sample }
        // A fresh stream is opened because the bounds-only pass consumed the first one.
        val bitmap = context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, decode) }
        bitmap?.let {
            val out = ByteArrayOutputStream()
            it.compress(Bitmap.CompressFormat.JPEG, 85, out)
            // The JPEG bytes are already in the buffer, so the bitmap can be freed before
            // encoding.
            it.recycle()
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    } catch (e: Exception) {
        null
    }

    /** Agenda dari foto — masuk langsung ke agenda, bukan review. */
    suspend fun scanAgenda(context: Context, uri: Uri, repository: AppDataRepository): Boolean {
        return try {
            val base64 = encodeImage(context, uri) ?: return false
            val agenda: ScannedAgendaData = GeminiApiService.getInstance()
                .parseAgendaImage(base64, "image/jpeg") ?: return false
            val tanggal = agenda.date
            val jam = agenda.timeStart
            // At least a date or a start time is required. A missing time becomes 08:00.
            if (tanggal.isBlank() && jam.isBlank()) return false
            // Tanpa tanggal → hari ini.
            val tanggalFinal = if (tanggal.isNotBlank()) tanggal
            else SimpleDateFormat("yyyy-MM-dd", Locale("id", "ID")).format(Date())
            repository.addAgendaItem(
                title = agenda.title,
                category = agenda.category,
                date = tanggalFinal,
                timeStart = jam.ifBlank { "08:00" },
                timeEnd = agenda.timeEnd,
                location = agenda.location.ifBlank { null },
                reminder = "Pengingat 15 menit sebelumnya",
                recurrence = null,
                notes = agenda.note.ifBlank { null }
            )
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Data struk dari gambar → masuk Pending Review. */
    suspend fun scanToPending(context: Context, uri: Uri, repository: AppDataRepository): Boolean {
        return try {
            var parsed: ScannedReceiptData? = null
            var sumber = "Hasil baca gambar (AI)"

            // 1) Coba AI baca gambar langsung
            encodeImage(context, uri)?.let { base64 ->
                try {
                    parsed = GeminiApiService.getInstance().parseReceiptImage(base64, "image/jpeg")
                } catch (e: Exception) {
                    // The AI error is swallowed here so the OCR fallback still runs.
                    parsed = null
                }
            }

            // 2) Fallback: OCR teks di perangkat; gagal OCR dianggap teks kosong
            if (parsed == null) {
                // A throw here skips the fallback and the outer catch returns false.
                val image = InputImage.fromFilePath(context, uri)
                val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                val teks = suspendCancellableCoroutine<String> { cont ->
                    recognizer.process(image)
                        .addOnSuccessListener { cont.resume(it.text) }
                        .addOnFailureListener { cont.resume("") }
                }
                recognizer.close()
                // This also covers OCR failure, because the failure listener resumes with an empty
                // string.
                if (teks.isBlank()) return false
                // Only the first 400 OCR characters are kept, and they travel in the text field
                // as the source note.
                sumber = teks.take(400)
                parsed = GeminiApiService.getInstance().parseReceiptText(teks)
            }

            val data = parsed ?: return false

            // Tahun pada tanggal diganti tahun berjalan; tanpa tanggal → hari ini.
            val tahunIni = Calendar.getInstance().get(Calendar.YEAR)
            val tanggal = if (data.date.isNotBlank()) {
                // Every 20xx run in the text is replaced, so "12 Mar 2021" becomes the current
                // year. Other years stay as read.
                data.date.replace(Regex("20\\d{2}"), tahunIni.toString())
            } else {
                SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")).format(Date())
            }

            // receiptType = Tipe (PEMASUKAN/PENGELUARAN), receiptMethod = Metode (akun).
            repository.enqueuePending(
                packageName = "scan.gambar",
                appName = "Scan Gambar",
                title = data.title,
                text = sumber,
                kind = if (data.isExpense) "PENGELUARAN" else "PEMASUKAN",
                amount = data.amount,
                category = data.category,
                merchant = data.title,
                account = repository.akunUntukStruk(data.paymentMethod),
                date = tanggal,
                // Jam dari gambar, bukan jam saat scan.
                time = data.time
            )
            true
        } catch (e: Exception) {
            false
        }
    }
}
