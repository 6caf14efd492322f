/*
 * Renders a labelled, horizontally scrollable row of filter chips for choosing a funding-source
 * name, and a card with a switch for the auto-approve setting. PilihRekening gets its options from
 * daftarPilihanRekening, which turns the repository's account flow into a list of trimmed,
 * distinct names. The chosen name is held by the caller: taps go out through onSelected, and the
 * caller passes the new name back in as selected. The switch keeps its own local state, read once
 * from PengaturanNotif and written back on every toggle.
 */
package com.example.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppDataRepository
import com.example.data.DeteksiAkun
import com.example.data.PengaturanNotif
import com.example.ui.theme.PrimaryEmerald

@Composable
fun PilihRekening(
    repository: AppDataRepository,
    selected: String,
    onSelected: (String) -> Unit,
    hint: Boolean,
    modifier: Modifier = Modifier
) {
    // Passing selected as current keeps the selected name among the options even when no account
    // matches it, so a non-blank selection always has a chip to highlight.
    val options = daftarPilihanRekening(repository, selected)
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // When hint is true, the label becomes an error-coloured prompt that says the funding
        // source was not recognised.
        Text(
            text = if (hint) "Sumber dana tidak dikenali — pilih rekening:" else "Rekening / sumber dana:",
            color = if (hint) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.5.sp)
        )
        // Pilihan digeser mendatar bila tidak muat satu baris.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A tap only reports the name. The highlight moves only after the caller passes it
            // back as selected, and tapping the already-selected chip reports the same name again.
            options.forEach { opt ->
                FilterChip(
                    selected = opt == selected,
                    onClick = { onSelected(opt) },
                    label = { Text(opt, style = MaterialTheme.typography.labelSmall) },
                    shape = RoundedCornerShape(8.dp)
                )
            }
        }
    }
}

/**
 * Daftar pilihan sumber dana: dompet nyata user (Akun Bank/E-Wallet yang terhubung),
 * dideteksi/disejajarkan dengan nama default. Tetap selalu ada "Tunai" (fallback) dan
 * nilai sekarang bila tidak cocok daftar agar tidak hilang.
 */
@Composable
fun daftarPilihanRekening(repository: AppDataRepository, current: String = ""): List<String> {
    // Collecting the accounts flow recomposes this function, and its caller, whenever the account
    // list changes.
    val accounts by repository.accounts.collectAsState()
    // The list is rebuilt only when accounts or current change. Account names come first, then
    // "Tunai", then current. Trimming runs before deduplication, and toSet keeps the first
    // occurrence in order. Example: accounts mapping to "A " and "A" with current "" give ["A",
    // "Tunai"].
    return remember(accounts, current) {
        // A name that dariTeks recognises is replaced by the name it returns, so accounts that
        // resolve to the same name merge into a single chip.
        val fromAccounts = accounts.map { a ->
            // Samakan dengan default bila namanya dikenali bank/e-wallet.
            DeteksiAkun.dariTeks(a.name) ?: a.name
        }
        (fromAccounts + "Tunai" + current).map { it.trim() }.filter { it.isNotBlank() }.toSet().toList()
    }
}

/** Saklar penyetujuan otomatis transaksi yang tinggi kepastian (bisa diatur kapan saja). */
@Composable
fun SaklarSetujuiOtomatis(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // remember has no key, so the stored setting is read only on first composition. A change made
    // elsewhere while this switch is shown is not picked up.
    var enabled by remember { mutableStateOf(PengaturanNotif.autoSetujui(ctx)) }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLowest
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all the remaining width, which keeps the switch pinned to
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Setujui otomatis",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    "Transaksi dari bank/e-wallet yang dikenali & nominalnya jelas langsung dicatat ke anggaran. " +
                        "Yang tidak dikenali tetap ditinjau.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 10.5.sp)
                )
            }
            // Each toggle updates local state so the switch redraws at once, and saves the value
            // in the same click.
            Switch(
                checked = enabled,
                onCheckedChange = { v -> enabled = v; PengaturanNotif.setAutoSetujui(ctx, v) },
                colors = SwitchDefaults.colors(checkedTrackColor = PrimaryEmerald)
            )
        }
    }
}
