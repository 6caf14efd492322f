/*
 * Turns a list of transactions into a CSV file or a paginated A4 PDF, writes it under the app
 * cache, and opens the system share sheet for it through a FileProvider URI. Each exporter returns
 * true once the chooser has started and false if any step throws, so callers learn only success or
 * failure, not the cause.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.example.model.TransactionItem
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ReportExporter {

    /**
     * Groups the reversed digits in threes: -1234567 gives "7654321", chunks 765|432|1, joined and
     * reversed back to 1.234.567, result -Rp1.234.567.
     */
    private fun rupiah(n: Long): String {
        val s = n.toString().removePrefix("-")
        val sign = if (n < 0) "-" else ""
        val parts = s.reversed().chunked(3).joinToString(".").reversed()
        return "${sign}Rp$parts"
    }

    private fun reportsDir(context: Context): File =
        File(context.cacheDir, "reports").apply { mkdirs() }

    private fun stamp(): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale("id", "ID")).format(Date())

    /** Share file lewat FileProvider. */
    private fun share(context: Context, file: File, mime: String) {
        // The authority must match a FileProvider declared as <package>.fileprovider whose paths
        // cover the reports folder; otherwise getUriForFile throws and the exporter returns false.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "Simpan / Bagikan Laporan")
        // Required because context may be a non-Activity context, where starting an activity
        // without this flag throws.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    fun exportCsv(context: Context, txs: List<TransactionItem>): Boolean = try {
        val sb = StringBuilder()
        sb.append("Tanggal,Jam,Keterangan,Kategori,Jenis,Nominal,Sumber Dana\n")
        txs.forEach { t ->
            val jenis = if (t.isExpense) "Pengeluaran" else "Pemasukan"
            // Free-text fields go through csvCell; the type word and the number are written raw,
            // and direction lives in the Jenis column rather than in a sign.
            sb.append(csvCell(t.date)).append(",")
                .append(csvCell(t.time)).append(",")
                .append(csvCell(t.title)).append(",")
                .append(csvCell(t.category)).append(",")
                .append(jenis).append(",")
                .append(t.amount).append(",")
                .append(csvCell(t.account)).append("\n")
        }
        val file = File(reportsDir(context), "Laporan_AturAI_${stamp()}.csv")
        FileOutputStream(file).use { it.write(sb.toString().toByteArray(Charsets.UTF_8)) }
        share(context, file, "text/csv"); true
    } catch (e: Exception) { false }

    fun exportPdf(
        context: Context,
        txs: List<TransactionItem>,
        income: Long,
        expense: Long,
        balance: Long,
        periode: String
    ): Boolean = try {
        val pageW = 595; val pageH = 842
        val margin = 36f
        val rowH = 14f

        val titlePaint = Paint().apply { textSize = 18f; isFakeBoldText = true }
        val subtitlePaint = Paint().apply { textSize = 10f; color = 0xFF666666.toInt() }
        val boldPaint = Paint().apply { textSize = 10f; isFakeBoldText = true }
        val textPaint = Paint().apply { textSize = 9f }
        val incomePaint = Paint().apply { textSize = 9f; color = 0xFF0B8A5B.toInt() }
        val expensePaint = Paint().apply { textSize = 9f; color = 0xFFC0392B.toInt() }
        val linePaint = Paint().apply { color = 0xFFDDDDDD.toInt(); strokeWidth = 0.6f }

        val colDate = margin
        val colDesc = margin + 95f
        val colCat = margin + 250f
        val colAmt = pageW - margin

        val doc = PdfDocument()
        var pageNum = 1
        var pageInfo = PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create()
        var page = doc.startPage(pageInfo)
        var canvas = page.canvas
        // y is the current baseline, shared by drawHeader and the row loop; page and canvas are
        // reassigned on each page break, and the local functions see the new values because they
        // capture the variables.
        var y = margin

        // Helper gambar header halaman
        fun drawHeader() {
            // Each page restarts here and adds 16+12+20+18+14+6+12 = 98 to 42, so the first row
            // baseline on every page is 140.
            y = margin + 6f
            canvas.drawText("Laporan Keuangan AturAI", margin, y, titlePaint)
            y += 16f
            canvas.drawText("Periode: $periode", margin, y, subtitlePaint)
            y += 12f
            val dateStr = SimpleDateFormat("dd MMM yyyy HH:mm", Locale("id", "ID")).format(Date())
            canvas.drawText("Dibuat: $dateStr", margin, y, subtitlePaint)
            y += 20f

            // Ringkasan
            canvas.drawText("Pemasukan: ${rupiah(income)}", margin, y, incomePaint)
            canvas.drawText("Pengeluaran: ${rupiah(expense)}", margin + 170f, y, expensePaint)
            canvas.drawText("Saldo: ${rupiah(balance)}", margin + 360f, y, boldPaint)
            y += 18f
            canvas.drawLine(margin, y, pageW - margin, y, linePaint)
            y += 14f

            // Header kolom
            canvas.drawText("Tanggal", colDate, y, boldPaint)
            canvas.drawText("Keterangan", colDesc, y, boldPaint)
            canvas.drawText("Kategori", colCat, y, boldPaint)
            canvas.drawText("Nominal", colAmt - 70f, y, boldPaint)
            y += 6f
            canvas.drawLine(margin, y, pageW - margin, y, linePaint)
            y += 12f
        }

        // Keeps at most max characters including the ellipsis: a 20-character date with max 16
        // becomes its first 15 characters plus ….
        fun clip(s: String, max: Int) = if (s.length > max) s.take(max - 1) + "…" else s

        drawHeader()
        txs.forEach { t ->
            if (y > pageH - margin - 20f) {
                // PdfDocument allows only one open page, so this one must be finished before
                // startPage.
                doc.finishPage(page)
                pageNum++
                pageInfo = PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create()
                page = doc.startPage(pageInfo)
                canvas = page.canvas
                drawHeader()
            }
            canvas.drawText(clip(t.date, 16), colDate, y, textPaint)
            canvas.drawText(clip(t.title, 26), colDesc, y, textPaint)
            canvas.drawText(clip(t.category, 18), colCat, y, textPaint)
            val amtPaint = if (t.isExpense) expensePaint else incomePaint
            val sign = if (t.isExpense) "-" else "+"
            // The sign comes from isExpense; rupiah adds its own minus only when amount is
            // negative.
            canvas.drawText("$sign${rupiah(t.amount)}", colAmt - 90f, y, amtPaint)
            y += rowH
        }
        doc.finishPage(page)

        val file = File(reportsDir(context), "Laporan_AturAI_${stamp()}.pdf")
        FileOutputStream(file).use { doc.writeTo(it) }
        doc.close()
        share(context, file, "application/pdf")
        true
    } catch (e: Exception) { false }

    /**
     * Quotes only when the value has a comma, quote or newline, doubling inner quotes: a"b becomes
     * "a""b"; other values pass through unchanged.
     */
    private fun csvCell(v: String): String {
        val needQuote = v.contains(",") || v.contains("\"") || v.contains("\n")
        val escaped = v.replace("\"", "\"\"")
        return if (needQuote) "\"$escaped\"" else escaped
    }
}
