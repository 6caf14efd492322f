/*
 * Shows a dialog for browsing and generating the monthly reports stored by LaporanBulanan. Four
 * remembered states drive it: the report list, the key of the selected report, a loading flag and
 * an error message. The two generate actions run LaporanBulanan.buat in a coroutine. On success
 * they reload the list and select the new report. While loading, every button is disabled and
 * outside dismissal is ignored. The small composables at the end supply the button labels and the
 * dialog icon.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.work.LaporanBulanan
import com.example.work.LaporanBulananItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Dialog laporan bulanan AI: membandingkan keuangan & agenda. */
@Composable
fun LaporanBulananDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list is read once, on first composition, and is re-read only after a successful
    // generation.
    var daftar by remember { mutableStateOf(LaporanBulanan.daftar(context)) }
    // Defaults to the newest listed key if the list is ordered that way. It is null when the list
    // is empty, which leads to the empty-state text below.
    var pilih by remember { mutableStateOf(daftar.firstOrNull()?.kunci) }
    var memuat by remember { mutableStateOf(false) }
    var galat by remember { mutableStateOf<String?>(null) }

    fun buatBulanIni() {
        // Returning early while a run is active keeps this dialog to one generation at a time.
        if (memuat) return
        memuat = true
        galat = null
        val c = Calendar.getInstance()
        c.set(Calendar.DAY_OF_MONTH, 1)
        scope.launch {
            // Passes the year and Calendar's zero-based month. The final argument is true here and
            // false in buatBulanLalu, which is the only other difference between the two actions.
            runCatching { LaporanBulanan.buat(context, c.get(Calendar.YEAR), c.get(Calendar.MONTH), true) }
                .onSuccess { item ->
                    daftar = LaporanBulanan.daftar(context)
                    // Selecting the returned key makes the dialog show the report that was just
                    // built.
                    pilih = item.kunci
                }
                .onFailure { galat = "Gagal membuat laporan: ${it.message ?: "coba lagi"}" }
            // This runs after both success and failure because runCatching absorbs the exception,
            // so the buttons always come back.
            memuat = false
        }
    }
    fun buatBulanLalu() {
        if (memuat) return
        memuat = true
        galat = null
        val c = Calendar.getInstance()
        c.set(Calendar.DAY_OF_MONTH, 1)
        // Starting from day 1, stepping back a month lands in the previous month. In January
        // (month 0) it rolls over to December (11) of the previous year.
        c.add(Calendar.MONTH, -1)
        scope.launch {
            runCatching { LaporanBulanan.buat(context, c.get(Calendar.YEAR), c.get(Calendar.MONTH), false) }
                .onSuccess { item ->
                    daftar = LaporanBulanan.daftar(context)
                    pilih = item.kunci
                }
                .onFailure { galat = "Gagal membuat laporan: ${it.message ?: "coba lagi"}" }
            memuat = false
        }
    }

    // This is null when nothing is selected or when no listed report has the selected key.
    val terpilih = daftar.firstOrNull { it.kunci == pilih }

    AlertDialog(
        onDismissRequest = { if (!memuat) onDismiss() },
        confirmButton = {
            Row {
                Button(onClick = ::buatBulanLalu, enabled = !memuat) { composeLastMonthButton() }
                Button(onClick = ::buatBulanIni, enabled = !memuat) { composeThisMonthButton() }
            }
        },
        dismissButton = {
            Button(onClick = onDismiss, enabled = !memuat) { composeCloseButton() }
        },
        icon = { composeDialogIcon() },
        title = { Text(terpilih?.judul ?: "Laporan Bulanan AI", fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Pemilih bulan (riwayat laporan)
                if (daftar.size > 1) {
                    // The chip row only appears when there are at least two reports to choose
                    // between.
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        daftar.forEach { laporan ->
                            val (tahun, bulan) = laporan.kunci.split("-").map { s -> s.toInt() }
                            FilterChip(
                                selected = laporan.kunci == pilih,
                                onClick = { pilih = laporan.kunci },
                                label = { Text(LaporanBulanan.namaBulan(tahun, bulan - 1)) }
                            )
                        }
                    }
                }

                // Isi laporan
                when {
                    // The loading indicator takes precedence, so an existing report is hidden
                    // while a new one is being generated.
                    memuat -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(10.dp))
                            Text("AI sedang membandingkan keuangan & agenda…",
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // This is reached when the list is empty or the selected key is missing.
                    terpilih == null -> Text(
                        "Belum ada laporan. Laporan bulan lalu dibuat otomatis setiap tanggal 1. " +
                            "Tekan \"Bulan ini\" untuk melihat laporan sampai hari ini, atau \"Bulan lalu\" untuk bulan penuh sebelumnya.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    else -> Column(
                        modifier = Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each entry in poin is rendered as its own bullet line.
                        terpilih.poin.forEach { p ->
                            Text("• $p", style = MaterialTheme.typography.bodyMedium)
                        }
                        // The dibuat value is read as epoch milliseconds and formatted with the
                        // Indonesian locale.
                        val waktu = SimpleDateFormat("d MMM yyyy HH:mm", Locale("id","ID"))
                            .format(Date(terpilih.dibuat))
                        Text("Dibuat $waktu", modifier = Modifier.padding(top = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
                // The error stays under the content until the next generation clears it.
                galat?.let { Text(it, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall) }
            }
        }
    )
}

/**
 * These helpers use a RowScope receiver because Button's content lambda provides one. They only
 * set the label text.
 */
@Composable
fun RowScope.composeThisMonthButton() {
    Text("Bulan ini")
}

@Composable
fun composeDialogIcon() {
    // The icon is decorative, since the title next to it carries the meaning.
    Icon(Icons.Default.Info, contentDescription = null)
}

@Composable
fun RowScope.composeCloseButton() {
    Text("Tutup")
}

@Composable
fun RowScope.composeLastMonthButton() {
    Text("Bulan lalu")
}
