/*
 * Renders a per-category budget card with a dialog for setting each category's monthly limit. The
 * main composable collects the repository transactions and the `AnggaranKategori.limit` flow,
 * builds a summary, and hands it to `renderBudgetSummary`. One shared `categoryToEdit` state
 * drives the dialog: null keeps it closed, a blank string opens it from the "Atur" button, and a
 * category name opens it from a tapped row. Inside the dialog, the chips, the amount field and the
 * save button share `selectedCategory` and `amountInput`. `saveBudget` passes the chosen limit to
 * `AnggaranKategori.atur` and closes the dialog by setting the state back to null.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AnggaranKategori
import com.example.data.AppDataRepository
import com.example.model.CategoryBudget
import com.example.model.TransactionItem
import com.example.ui.theme.ExpenseRed
import com.example.ui.theme.PrimaryEmerald

/**
 * Kartu "Anggaran per Kategori" beserta dialog untuk mengatur batas per kategori.
 *
 * Bila [transactions] diberikan, ringkasan dihitung langsung dari transaksi tersebut;
 * jika tidak, dari transaksi repository yang disaring dengan bulan & tahun.
 */
@Composable
fun KartuAnggaranKategori(
    repository: AppDataRepository,
    monthFilter: Int? = null,
    yearFilter: Int? = null,
    transactions: List<TransactionItem>? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The repository flow is collected even when `transactions` is supplied; it is only used as
    // the fallback source for `items`.
    val list by repository.transactions.collectAsState()
    val items = transactions ?: list
    val limitsState = AnggaranKategori.limit.collectAsState()
    // The summary is recomputed only when one of these keys changes. When explicit transactions
    // are given, the month and year filters are not passed on; `ringkasanDariTransaksi` receives
    // only the transactions and the limits.
    val ringkasan = remember(items, limitsState.value, monthFilter, yearFilter, transactions) {
        if (transactions != null) {
            AnggaranKategori.ringkasanDariTransaksi(transactions, limitsState.value)
        } else {
            AnggaranKategori.ringkasan(items, limitsState.value, monthFilter, yearFilter)
        }
    }
    // null = dialog tertutup, "" = dialog dibuka tanpa kategori terpilih
    val categoryToEdit = remember { mutableStateOf<String?>(null) }
    // `monthFilter` is used as a zero-based index, so 0 gives "Jan" and 11 gives "Des". For
    // example, month 2 with year y gives "Mar y". An out-of-range month such as 12 keeps the
    // prefix and gives "Bulan ini y". If either filter is null, the label stays "Bulan ini".
    val namaBulan = listOf("Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")
    var monthLabel = "Bulan ini"
    if (monthFilter != null && yearFilter != null) {
        if (monthFilter >= 0 && monthFilter < namaBulan.size) {
            monthLabel = namaBulan[monthFilter]
        }
        monthLabel = "$monthLabel $yearFilter"
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        renderBudgetSummary(
            ringkasan = ringkasan,
            monthLabel = monthLabel,
            categoryToEdit = categoryToEdit
        )
    }

    // The dialog stays in composition for as long as `categoryToEdit` holds any non-null value,
    // including the blank string.
    val editing = categoryToEdit.value
    if (editing != null) {
        // Keying on `editing` resets the selection whenever the dialog is opened for a different
        // category. A blank value picks the first category in `DAFTAR` that has no limit yet, or
        // the first entry if every category already has one.
        val selectedCategory = remember(editing) {
            mutableStateOf(
                if (editing.isBlank()) {
                    // Pilih kategori pertama yang belum punya batas
                    AnggaranKategori.DAFTAR.firstOrNull { it !in limitsState.value.keys }
                        ?: AnggaranKategori.DAFTAR.first()
                } else {
                    editing
                }
            )
        }
        // This must come after `selectedCategory` so it reads that initial choice. The field is
        // prefilled with the stored limit for that category, or left empty if none exists.
        val amountInput = remember(editing) {
            mutableStateOf(limitsState.value[selectedCategory.value]?.toString() ?: "")
        }
        // Tapping outside the dialog closes it without saving, just like the cancel button.
        AlertDialog(
            onDismissRequest = { categoryToEdit.value = null },
            confirmButton = { renderSaveButton(context, selectedCategory, amountInput, categoryToEdit) },
            dismissButton = { renderDismissAction(categoryToEdit) },
            title = { Text("Atur Anggaran Kategori") },
            text = { renderCategoryPicker(selectedCategory, amountInput, limitsState) }
        )
    }
}


@Composable
private fun renderBudgetSummary(
    ringkasan: List<CategoryBudget>,
    monthLabel: String,
    categoryToEdit: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.PieChart,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = PrimaryEmerald
            )
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Anggaran per Kategori",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    "$monthLabel • target & alokasi",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // A blank string, rather than a name, tells the dialog to choose a category without a
            // limit by itself.
            TextButton(onClick = { categoryToEdit.value = "" }) {
                Text("Atur")
            }
        }
        // The totals add up every row in the summary. The text turns `ExpenseRed` only when total
        // spending is strictly greater than the total limit.
        if (ringkasan.isNotEmpty()) {
            val totalLimit = ringkasan.sumOf { it.budgetLimit }
            val totalSpent = ringkasan.sumOf { it.spentAmount }
            Text(
                "Total: ${AppDataRepository.formatRupiah(totalSpent)} / ${AppDataRepository.formatRupiah(totalLimit)} (= anggaran bulanan)",
                color = if (totalSpent > totalLimit) ExpenseRed else PrimaryEmerald,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
        }
        if (ringkasan.isEmpty()) {
            Text(
                "Belum ada anggaran kategori. Tekan Atur untuk memberi batas, mis. Makanan & Minuman Rp1.500.000/bulan.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // `persen` is an integer percentage truncated toward zero, and a zero limit gives 0.
        // Multiplying before dividing keeps precision. For example, spent 1,200,000 with a limit
        // of 1,500,000 gives 120,000,000 / 1,500,000 = 80.
        ringkasan.forEach { budget ->
            val persen = if (budget.budgetLimit > 0)
                (budget.spentAmount * 100 / budget.budgetLimit).toInt()
            else 0
            // Unknown category names fall back to the last colour.
            val sliceColor = when (budget.categoryName) {
                "Makanan & Minuman" -> Color(0xFFF97316)
                "Transportasi" -> Color(0xFF2563EB)
                "Belanja" -> Color(0xFFEC4899)
                "Hiburan" -> Color(0xFF8B5CF6)
                "Tagihan" -> Color(0xFF0D9488)
                "Kesehatan" -> Color(0xFF06B6D4)
                "Pendidikan" -> Color(0xFF6366F1)
                else -> Color(0xFF10B981)
            }
            // The thresholds are checked from the top down. At 100% or more the colour is
            // `ExpenseRed`, from 80% up to 99% it is the fixed red, and below that it is the
            // category colour. In the earlier example, 80 lands in the middle tier.
            val persenWarna = when {
                persen >= 100 -> ExpenseRed
                persen >= 80 -> Color(0xFFEF4444)
                else -> sliceColor
            }
            // Tapping anywhere on a row opens the dialog with that category already selected.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { selectCategory(budget, categoryToEdit) }
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        budget.categoryName,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        "${AppDataRepository.formatRupiah(budget.spentAmount)} / ${AppDataRepository.formatRupiah(budget.budgetLimit)}",
                        color = persenWarna,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // The fraction is clamped so that an over-budget row shows a full bar instead of
                // overflowing. A row at 150% draws as 1.0.
                LinearProgressIndicator(
                    progress = { (persen / 100f).coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(7.dp)
                        .clip(CircleShape),
                    color = persenWarna,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                    strokeCap = StrokeCap.Butt,
                    gapSize = 0.dp
                )
                // Because `persen` is truncated, spent 1,499,999 of a 1,500,000 limit reads "99%
                // terpakai • sisa Rp1". Only 100% and above switches to the overshoot message.
                Text(
                    if (persen >= 100)
                        "Melewati batas ${AppDataRepository.formatRupiah(budget.spentAmount - budget.budgetLimit)}"
                    else
                        "$persen% terpakai • sisa ${AppDataRepository.formatRupiah(budget.budgetLimit - budget.spentAmount)}",
                    color = persenWarna,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
                )
            }
        }
    }
}


@Composable
private fun renderDismissAction(
    categoryToEdit: MutableState<String?>
) {
    // Closes the dialog without touching any stored limit. Unsaved input is discarded, because the
    // remembered states are rebuilt the next time the dialog opens.
    TextButton(onClick = { categoryToEdit.value = null }) {
        Text("Batal")
    }
}


@Composable
private fun renderSaveButton(
    context: Context,
    selectedCategory: MutableState<String>,
    amountInput: MutableState<String>,
    categoryToEdit: MutableState<String?>
) {
    // Saving reads whatever category and amount are current at the moment of the click.
    Button(
        onClick = {
            saveBudget(context, selectedCategory, amountInput, categoryToEdit)
        },
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryEmerald)
    ) {
        Text("Simpan")
    }
}


/**
 * A category name is never blank here, so the dialog's remember block keeps this name instead of
 * auto-picking one.
 */
private fun selectCategory(budget: CategoryBudget, categoryToEdit: MutableState<String?>) {
    categoryToEdit.value = budget.categoryName
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun renderCategoryPicker(
    selectedCategory: MutableState<String>,
    amountInput: MutableState<String>,
    limits: State<Map<String, Long>>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Kategori",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            renderCategoryChips(selectedCategory, amountInput, limits)
        }
        // Every keystroke goes through `filterDigits`, so the state never holds anything but
        // digits.
        OutlinedTextField(
            value = amountInput.value,
            onValueChange = { filterDigits(amountInput, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Batas per bulan") },
            prefix = { Text("Rp") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
    }
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun FlowRowScope.renderCategoryChips(
    selectedCategory: MutableState<String>,
    amountInput: MutableState<String>,
    limits: State<Map<String, Long>>
) {
    // Selecting a chip replaces the amount field with that category's stored limit, or empties it
    // if there is none. Any unsaved typing for the previous category is lost.
    AnggaranKategori.DAFTAR.forEach { nama ->
        FilterChip(
            selected = selectedCategory.value == nama,
            onClick = {
                selectedCategory.value = nama
                amountInput.value = limits.value[nama]?.toString() ?: ""
            },
            label = { Text(nama, fontSize = 11.sp) }
        )
    }
}

private fun filterDigits(amountInput: MutableState<String>, input: String) {
    // Separators and other non-digits are stripped, so "1.500.000" becomes "1500000". The cap of
    // 12 digits keeps the largest value at 999,999,999,999, which always fits in a Long when
    // `saveBudget` parses it.
    amountInput.value = input.filter { ch -> ch.isDigit() }.take(12)
}

private fun saveBudget(
    context: Context,
    selectedCategory: MutableState<String>,
    amountInput: MutableState<String>,
    categoryToEdit: MutableState<String?>
) {
    val nama = selectedCategory.value
    // An empty field parses to null and is saved as a limit of 0.
    val limit = amountInput.value.toLongOrNull() ?: 0L
    AnggaranKategori.atur(context, nama, limit)
    // Closing only after `atur` returns means the dialog never disappears before the new limit has
    // been handed over.
    categoryToEdit.value = null
}
