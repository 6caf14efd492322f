package com.example.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.model.TransactionItem
import com.example.model.TransactionSource
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Robolectric has no PdfDocument (it reports every document closed), so only the CSV export runs here. */
@RunWith(RobolectricTestRunner::class)
class ReportExporterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val txs = listOf(
        TransactionItem("t1", "Kopi, Susu", "Kafe", 25_000, true, "16 Des 2026", "09:30", "BCA", "Makanan & Minuman", TransactionSource.MANUAL, "Manual"),
        TransactionItem("t2", "Gaji", "Kantor", 5_000_000, false, "01 Des 2026", "08:00", "Tunai", "Pemasukan", TransactionSource.MANUAL, "Manual")
    )

    /** The file behind the share chooser's FileProvider Uri. */
    private fun shared(mime: String): File {
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(mime, send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.example.fileprovider", uri.authority)
        return File(File(context.cacheDir, "reports"), uri.lastPathSegment!!)
    }

    @Test
    fun csvIsWrittenAndShared() {
        assertTrue(ReportExporter.exportCsv(context, txs))
        assertEquals(
            listOf(
                "Tanggal,Jam,Keterangan,Kategori,Jenis,Nominal,Sumber Dana",
                "16 Des 2026,09:30,\"Kopi, Susu\",Makanan & Minuman,Pengeluaran,25000,BCA",
                "01 Des 2026,08:00,Gaji,Pemasukan,Pemasukan,5000000,Tunai"
            ),
            shared("text/csv").readLines()
        )
    }
}
