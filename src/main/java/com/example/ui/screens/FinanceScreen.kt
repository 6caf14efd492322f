/*
 * Shows one month of finances at a time. FinanceScreen reads transactions and accounts from the
 * repository's state flows and keeps the chosen month and year as local state. From these it
 * derives the month's transactions, income and expense totals and per-account flows, which feed
 * the summary card, the account list and the transaction list. The month switcher only changes
 * that state, so every section follows it together. Exporting goes through a dialog that passes
 * the same filtered list and totals to ReportExporter, and a failed export opens a second dialog.
 * The compose* helpers supply the fixed labels and icons for the slots.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.AppDataRepository
import com.example.ui.components.AccountFlowItem
import com.example.ui.components.KartuAnggaranKategori
import com.example.ui.theme.ExpenseRed
import com.example.ui.theme.PrimaryEmerald
import com.example.ui.theme.PrimaryFixed
import com.example.ui.theme.SecondaryContainer
import com.example.ui.theme.primaryEmerald
import com.example.util.ReportExporter
import com.example.work.LaporanBulanan

import java.util.Calendar

/**
 * The Keuangan tab: one month at a time (transactions, totals, category budgets and account flows)
 * with a month switcher, and the month's report as PDF or CSV.
 */
@Composable
fun FinanceScreen(
    repository: AppDataRepository,
    onOpenAddTransaction: () -> Unit,
    onOpenScanner: () -> Unit,
    onOpenVoice: () -> Unit,
    onOpenHistory: () -> Unit,
) {
    val context = LocalContext.current
    // collectAsState recomposes the screen whenever the repository publishes a new list, so the
    // derived values below update without any manual refresh.
    val transactions by repository.transactions.collectAsState()
    val accounts by repository.accounts.collectAsState()

    // The calendar is captured once, when the screen first enters the composition. The "this
    // month" check and the reset chip both use that moment for as long as the screen stays
    // composed.
    val now = remember { Calendar.getInstance() }
    // Calendar.MONTH is 0-based, the same as LaporanBulanan.bulanDari and KartuAnggaranKategori.
    var month by remember { mutableIntStateOf(now.get(Calendar.MONTH)) }
    // Month and year are kept as two separate ints, so every step in the switcher must update both
    // to move across a year boundary.
    var year by remember { mutableIntStateOf(now.get(Calendar.YEAR)) }
    // This is recomputed on every recomposition from the current month and year. It only decides
    // the highlight colour of the "Bulan Ini" chip.
    val isThisMonth = month == now.get(Calendar.MONTH) && year == now.get(Calendar.YEAR)
    // The same label is used in the switcher, the summary heading, the transaction heading, the
    // export dialog and the PDF export, so all of them name the same period.
    val period = LaporanBulanan.namaBulan(year, month)

    // remember is keyed on the list, the month and the year, so the filter runs again only when
    // one of them changes. Pairs compare both parts, so the same month in a different year is
    // excluded.
    val monthTransactions = remember(transactions, month, year) {
        transactions.filter { LaporanBulanan.bulanDari(it.date) == (year to month) }
    }
    // The totals are plain sums over the filtered list and are not cached. For example, income of
    // 5,000,000 and expense of 7,500,000 give a net of -2,500,000.
    val income = monthTransactions.filter { !it.isExpense }.sumOf { it.amount }
    val expense = monthTransactions.filter { it.isExpense }.sumOf { it.amount }
    val net = income - expense
    // Transactions are tied to accounts by name, as AddTransactionScreen records them.
    val accountFlows = remember(accounts, monthTransactions) {
        // Each account gets its own income and expense sums. A transaction whose account name
        // matches no account still counts in the month totals but appears in no account row. Two
        // accounts with the same name would each count the same transactions.
        accounts.map { account ->
            val mine = monthTransactions.filter { it.account == account.name }
            val inc = mine.filter { !it.isExpense }.sumOf { it.amount }
            val exp = mine.filter { it.isExpense }.sumOf { it.amount }
            // inc + exp measures volume, not balance. An account with 1,000,000 in and 1,000,000
            // out has a flow of 2,000,000, which places it high in the descending sort even though
            // its net is zero.
            AccountFlowItem(account, inc, exp, inc + exp)
        }.sortedByDescending { it.totalFlow }
    }

    // Only one dialog is visible at a time in practice. The export dialog closes itself before
    // starting an export, so a failure message appears alone.
    var showExportDialog by remember { mutableStateOf(false) }
    var exportError by remember { mutableStateOf<String?>(null) }

    // The whole screen scrolls as one column, and every transaction of the month is composed at
    // once rather than lazily.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Pemilih bulan dan unduh laporan
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        ) {
            // The month label column takes the leftover width through weight(1f). This keeps it
            // centred between the fixed-size arrows and the download button.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Going back from month 0 wraps to month 11 of the previous year. For example,
                // month 0 of year Y becomes month 11 of year Y - 1.
                IconButton(onClick = {
                    if (month == 0) {
                        month = 11
                        year -= 1
                    } else {
                        month -= 1
                    }
                }) {
                    composePreviousButton()
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(period, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // The chip brings the switcher back to the current month; it is highlighted
                    // while that month is shown.
                    Surface(
                        modifier = Modifier.clickable {
                            // Both fields are reset together, so tapping the chip from any month
                            // in any year returns straight to the month captured in now.
                            month = now.get(Calendar.MONTH)
                            year = now.get(Calendar.YEAR)
                        },
                        shape = CircleShape,
                        color = if (isThisMonth) SecondaryContainer.copy(alpha = 0.5f) else MaterialTheme.colorScheme.surfaceContainerHigh,
                    ) {
                        composeThisMonthLabel()
                    }
                }
                // Going forward from month 11 wraps to month 0 of the next year. There is no upper
                // limit, so future months can be shown; they simply have no transactions.
                IconButton(onClick = {
                    if (month == 11) {
                        month = 0
                        year += 1
                    } else {
                        month += 1
                    }
                }) {
                    composeNextButton()
                }
                // Tapping only opens the export dialog. The export itself starts from one of the
                // dialog's buttons.
                Surface(
                    modifier = Modifier.clickable { showExportDialog = true },
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) {
                    composeDownloadReportButton()
                }
                // The trailing spacer keeps the round download button from touching the card's
                // right edge.
                Spacer(Modifier.width(6.dp))
            }
        }

        // Ringkasan bulan
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = PrimaryEmerald),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Selisih $period",
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelMedium,
                )
                // The sign is added separately and formatRupiah receives the absolute value. A net
                // of -2,500,000 is therefore shown as "-" followed by the formatted 2,500,000.
                Text(
                    (if (net < 0L) "-" else "") + AppDataRepository.formatRupiah(kotlin.math.abs(net)),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The income and expense columns share weight 1f each, so they split the row
                    // evenly whatever the length of the amounts.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Pemasukan", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
                        Text(
                            AppDataRepository.formatRupiah(income),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Pengeluaran", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
                        Text(
                            AppDataRepository.formatRupiah(expense),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }

        // Aksi cepat
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // All four tiles have weight 1f, so each takes a quarter of the row's width after the
            // 8dp gaps.
            DashboardActionTile("Tambah Transaksi", Icons.AutoMirrored.Filled.ReceiptLong, onOpenAddTransaction, Modifier.weight(1f))
            DashboardActionTile("Pindai Struk", Icons.Filled.DocumentScanner, onOpenScanner, Modifier.weight(1f))
            DashboardActionTile("Input Suara", Icons.Filled.Mic, onOpenVoice, Modifier.weight(1f))
            DashboardActionTile("Riwayat", Icons.Filled.History, onOpenHistory, Modifier.weight(1f))
        }

        // Anggaran per kategori untuk bulan yang sama
        KartuAnggaranKategori(repository, month, year)

        // Sumber dana dan arusnya bulan ini
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Sumber Dana", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                // The heading stays visible and only this hint is added when there are no
                // accounts. The forEach below then draws nothing.
                if (accountFlows.isEmpty()) {
                    Text(
                        "Belum ada sumber dana. Tambahkan lewat Profil.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // maxFlow is 0 when the list is empty or every account had no flow this month.
                // FinanceAccountFlowRow treats 0 as an empty bar instead of dividing by it.
                val maxFlow = accountFlows.maxOfOrNull { it.totalFlow } ?: 0L
                accountFlows.forEach { flow ->
                    FinanceAccountFlowRow(flow, maxFlow)
                }
            }
        }

        // Transaksi bulan ini
        Text(
            "Transaksi $period (${monthTransactions.size})",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
        // The empty-month message stands in for the list. The heading above still shows the count,
        // which is (0) in this case.
        if (monthTransactions.isEmpty()) {
            Text(
                "Belum ada transaksi di bulan ini.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Rows keep the order of the repository's list, because the month filter does not re-sort.
        monthTransactions.forEach { tx ->
            // Unverified entries (e.g. caught by the AI) carry the review chip.
            DashboardTransactionRow(tx, badge = if (tx.isVerified) null else {
                {
                    // The badge is only built for unverified transactions. Verified ones pass null
                    // and get no chip.
                    Surface(shape = CircleShape, color = PrimaryFixed.copy(alpha = 0.35f)) {
                        composeReviewChipLabel()
                    }
                }
            })
        }
    }

    if (showExportDialog) {
        // The confirm slot is left empty because the two export actions sit in the dialog body.
        // Only the cancel button and a dismiss close it without exporting.
        AlertDialog(
            onDismissRequest = { showExportDialog = false },
            confirmButton = { composeEmptyPlaceholder() },
            dismissButton = {
                TextButton(onClick = { showExportDialog = false }) {
                    composeCancelButton()
                }
            },
            title = { composeDownloadFinanceTitle() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The count shown here is the size of the same filtered list that both exports
                    // receive.
                    Text(
                        "Periode $period • ${monthTransactions.size} transaksi",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Both exports cover the month shown; on success the exporter opens the share
                    // sheet, on failure the screen says so.
                    Button(
                        onClick = {
                            showExportDialog = false
                            if (!ReportExporter.exportPdf(context, monthTransactions, income, expense, net, period)) {
                                // The export runs inside the click handler. A false result stores
                                // the message, and that message opens the error dialog below.
                                exportError = "Laporan PDF gagal dibuat."
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryEmerald),
                    ) {
                        composePdfExportButton()
                    }
                    OutlinedButton(
                        onClick = {
                            showExportDialog = false
                            if (!ReportExporter.exportCsv(context, monthTransactions)) {
                                // This has the same flow as the PDF branch, but the CSV export
                                // receives only the transactions and not the totals or the period
                                // label.
                                exportError = "Spreadsheet CSV gagal dibuat."
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        composeCsvExportButton()
                    }
                }
            },
        )
    }

    // The error dialog shows while a message is stored. Both dismissing and pressing OK clear it
    // to null, which closes the dialog.
    exportError?.let { message ->
        AlertDialog(
            onDismissRequest = { exportError = null },
            confirmButton = {
                Button(
                    onClick = { exportError = null },
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryEmerald),
                ) {
                    composeOkButton()
                }
            },
            title = { Text("Unduh Laporan") },
            text = { Text(message) },
        )
    }
}

/**
 * Draws one account as a header row with its icon, name, optional number and the month's in and
 * out amounts. Under it is a bar scaled against the busiest account.
 */
@Composable
private fun FinanceAccountFlowRow(flow: AccountFlowItem, maxFlow: Long) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the exact type string "CASH" gets the cash icon; every other type, including a
            // different case, gets the bank icon.
            Icon(
                if (flow.account.type == "CASH") Icons.Filled.Payments else Icons.Filled.AccountBalance,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = PrimaryEmerald,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(flow.account.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                val number = flow.account.accountNumber
                // The account number line is skipped when it is null, blank or the placeholder
                // "-".
                if (!number.isNullOrBlank() && number != "-") {
                    Text(number, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // Both amounts are always shown with their sign, even when one is 0, so every row
                // has the same two-line layout.
                Text(
                    "+" + AppDataRepository.formatRupiah(flow.incAmount),
                    color = PrimaryEmerald,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    "-" + AppDataRepository.formatRupiah(flow.expAmount),
                    color = ExpenseRed,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Bar length is this account's share of the busiest account's flow.
        val share = if (maxFlow > 0L) flow.totalFlow.toFloat() / maxFlow else 0f
        // The clip on the track also clips the fill inside it, so both ends of the coloured bar
        // follow the track's rounded shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainer),
        ) {
            // fillMaxWidth takes the fraction directly. With maxFlow 2,000,000 and a flow of
            // 500,000, the share is 0.25 and the fill covers a quarter of the track, while the
            // busiest account fills it completely.
            Box(modifier = Modifier.fillMaxWidth(share).height(6.dp).background(PrimaryEmerald))
        }
    }
}

/**
 * Emits nothing, so it fills a composable slot without adding any layout node.
 */
@Composable
fun composeEmptyPlaceholder() {
}

/**
 * The RowScope receiver means these helpers can only be called inside row content, such as a
 * button's label.
 */
@Composable
fun RowScope.composeCancelButton() {
    Text("Batal")
}

@Composable
fun RowScope.composeOkButton() {
    // The text is fixed white to stand out against the emerald button colour that the error dialog
    // gives its confirm button.
    Text("OK", color = Color.White)
}

@Composable
fun composeNextButton() {
    // This control is icon-only, so the description is the only label a screen reader gets.
    Icon(Icons.Filled.ChevronRight, contentDescription = "Berikutnya", tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun composeThisMonthLabel() {
    // Uses the same colour, weight and 10sp copy of the theme style as the review chip's label, so
    // the two small labels match.
    Text(
        "Bulan Ini",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = primaryEmerald,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
    )
}

@Composable
fun composeDownloadFinanceTitle() {
    Text("Unduh Laporan Keuangan")
}

@Composable
fun composePreviousButton() {
    // This mirrors composeNextButton. It is icon-only, so its contentDescription is what a screen
    // reader announces.
    Icon(Icons.Filled.ChevronLeft, contentDescription = "Sebelumnya", tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun composeDownloadReportButton() {
    // The 38dp box fixes the slot size whatever the size of the 18dp icon inside it.
    Box(modifier = Modifier.size(38.dp), contentAlignment = Alignment.Center) {
        Icon(
            Icons.Filled.FileDownload,
            contentDescription = "Unduh Laporan",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
fun RowScope.composePdfExportButton() {
    // The description is null because the text beside the icon already names the action.
    Icon(Icons.Filled.PictureAsPdf, contentDescription = null, modifier = Modifier.size(18.dp))
    // The 6dp spacer sets the gap between the icon and the label, because a button's content row
    // adds no spacing of its own.
    Spacer(modifier = Modifier.width(6.dp))
    Text("Unduh Berkas PDF (.pdf)")
}

@Composable
fun RowScope.composeCsvExportButton() {
    // This matches the PDF button's icon size and gap, so the two full-width buttons line up in
    // the dialog.
    Icon(Icons.Filled.TableChart, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Ekspor Spreadsheet (.csv)")
}

/**
 * Used as the badge for unverified transactions, where FinanceScreen wraps it in a round,
 * translucent PrimaryFixed surface.
 */
@Composable
fun composeReviewChipLabel() {
    // Small icon-and-label chip in the primary accent colour
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.RateReview,
            contentDescription = "Tinjau Ulang",
            modifier = Modifier.size(12.dp),
            tint = primaryEmerald
        )
        Text(
            "Tinjau Ulang",
            color = primaryEmerald,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
        )
    }
}
