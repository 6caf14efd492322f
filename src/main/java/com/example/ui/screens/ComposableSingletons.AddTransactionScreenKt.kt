package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.getPrimaryEmerald

/**
 * Declared on RowScope so it can only be called inside a row content lambda, where the icon,
 * spacer and label lay out left to right.
 */
@Composable
fun RowScope.saveEntryButton() {
    // No content description, because the text label beside it already gives screen readers the
    // button's meaning.
    Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text("Simpan Entri", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
}

@Composable
fun amountPlaceholder() {
    Text("Ketik Nominal Transaksi")
}

@Composable
fun exampleText() {
    Text("Contoh: Makan siang nasi kapau bersama rekan...")
}

@Composable
fun pickDateButton() {
    // The icon is stacked above its label, with a 2 dp gap between them.
    Column(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Icon(Icons.Default.CalendarToday, contentDescription = "Pilih Kalender", modifier = Modifier.size(14.dp), tint = getPrimaryEmerald())
        Text("Pilih", color = getPrimaryEmerald(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun todayLabel() {
    // Uses the same 8 dp by 4 dp padding as pickDateButton, so both labels get the same inset.
    Text("Hari Ini", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = getPrimaryEmerald(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
}

@Composable
fun attachFileIcon() {
    Icon(Icons.Default.AttachFile, contentDescription = null, tint = MaterialTheme.colorScheme.outline)
}

@Composable
fun emptyStateText() {
    Text("Belum Ada", modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelSmall)
}

@Composable
fun resetButton() {
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Icon(Icons.Default.Restore, contentDescription = "Reset", modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.outline)
        Text("Reset", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun paymentMethodHint() {
    Text("Pilih Metode Pembayaran / Akun")
}

@Composable
fun zeroText() {
    Text("0")
}

@Composable
fun currencyPrefix() {
    // The trailing space keeps the currency prefix apart from the number shown after it.
    Text("Rp ", color = getPrimaryEmerald(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

/**
 * Like saveEntryButton, the RowScope receiver limits calls to a row content lambda.
 */
@Composable
fun RowScope.closeButton() {
    Text("Tutup", color = getPrimaryEmerald())
}

@Composable
fun deleteLabel() {
    Icon(Icons.Default.Delete, contentDescription = "Hapus", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.outline)
}
