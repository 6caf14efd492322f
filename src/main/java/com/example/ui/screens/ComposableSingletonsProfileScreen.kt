/*
 * Holds fixed pieces of profile UI (badges, chips, tiles, button labels and dialog texts), each
 * stored once as a composable lambda in a singleton object. Because each lambda is created once,
 * the same instance can be passed to a slot on every recomposition. None of them takes parameters
 * or reads app data; their text and icons are fixed, and their colors come from the theme imports
 * or MaterialTheme. Lambdas typed RowScope.() -> Unit fit content slots laid out inside a Row,
 * such as Material3 buttons, and emit their children directly into it. The plain () -> Unit ones
 * fit label, placeholder, icon and title slots, or wrap their own layout.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Splitscreen
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.errorContainer
import com.example.ui.theme.expenseRed
import com.example.ui.theme.primaryEmerald
import com.example.ui.theme.secondaryMint

// Static composable content lambdas shared by the profile screen.
object ComposableSingletonsProfileScreen {

    /**
     * Verified icon and text in one padded row. The icon is 12dp so it sits level with the small
     * label.
     */
    internal val proMemberBadge: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Verified,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = primaryEmerald,
            )
            Text(
                text = "AturAI Pro Member",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    /**
     * The icon appears without text, so it carries "Edit Profil" as its content description for
     * accessibility services.
     */
    internal val editProfileIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = "Edit Profil",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Always reads "Optimal"; no battery state is consulted here.
     */
    internal val batteryOptimalBadge: @Composable () -> Unit = {
        Text(
            text = "Optimal",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * Shares its layout with the voice and splitter chips below: a 12dp icon tinted with the theme
     * primary color and 10sp text. The three chips differ only in icon and label.
     */
    internal val receiptOcrChip: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.CameraAlt,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = "OCR Resi Kamera",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
            )
        }
    }

    internal val voiceInputChip: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Mic,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = "Input Suara",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
            )
        }
    }

    internal val agendaSplitterChip: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Splitscreen,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = "Agenda Splitter",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
            )
        }
    }

    /**
     * Emits a bare Text into the receiving slot's Row, so the slot supplies alignment and padding.
     */
    internal val updateApiKeyButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "Perbarui",
            color = primaryEmerald,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * Top alignment keeps the icon level with the first line when the long notice wraps over
     * several lines.
     */
    internal val dataPrivacyNote: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                imageVector = Icons.Filled.Policy,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = primaryEmerald,
            )
            Text(
                text = "Data diproses dengan zero-retention lokal dan protokol rahasia. Informasi tidak digunakan untuk melatih model AI publik secara terbuka.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
            )
        }
    }

    /**
     * The clip comes before the background, so the dim fill takes the 8dp rounded shape. In the
     * reverse order, the background would paint a square.
     */
    internal val exportDataTile: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(10.dp)) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceDim),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.FileDownload,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = primaryEmerald,
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Ekspor Data",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = "Simpan berkas .json",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * Same layout as exportDataTile, but with the upload icon tinted secondaryMint instead of
     * primaryEmerald.
     */
    internal val importDataTile: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(10.dp)) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceDim),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.FileUpload,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = secondaryMint,
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Impor Data",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = "Pulihkan dari .json",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * Fixed "Lepas" text only; the surrounding code decides what it applies to.
     */
    internal val unblockAppChip: @Composable () -> Unit = {
        Text(
            text = "Lepas",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = primaryEmerald,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * Sample comma-separated keywords shown in an empty field.
     */
    internal val blockedKeywordPlaceholder: @Composable () -> Unit = {
        Text("e.g. promo, iklan, grup abc")
    }

    internal val addKeywordButton: @Composable RowScope.() -> Unit = {
        Text("Tambah", fontWeight = FontWeight.Bold)
    }

    /**
     * Always shows the medium level marked as default and does not reflect any chosen setting.
     */
    internal val filterSensitivityBadge: @Composable () -> Unit = {
        Text(
            text = "Sedang (Default)",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = primaryEmerald,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }

    /**
     * The icon has no tint, so it takes the content color the surrounding button provides,
     * matching the text.
     */
    internal val clearLocalDataButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.DeleteSweep,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Hapus Data Lokal",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * Unlike the RowScope button contents, this builds its own padded, centered Row and colors
     * both the icon and the text with expenseRed itself.
     */
    internal val lockAppNowButton: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = expenseRed,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Kunci Aplikasi Sekarang",
                color = expenseRed,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }

    /**
     * Icon then text, placed straight into the receiving Row. Its 16dp icon is smaller than the
     * 18dp one in clearLocalDataButton.
     */
    internal val emptyAllDataButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.ClearAll,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("Kosongkan Semua Data (Empty State)")
    }

    /**
     * resetCancelButton, pinCancelButton, editProfileCancelButton and budgetCancelButton all show
     * the same "Batal", but each is a separate lambda.
     */
    internal val resetCancelButton: @Composable RowScope.() -> Unit = {
        Text("Batal")
    }

    /**
     * The circle clip is applied before the errorContainer background, so the fill is round behind
     * the 28dp icon.
     */
    internal val resetDialogIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(errorContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.DeleteForever,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = expenseRed,
            )
        }
    }

    /**
     * Center alignment applies within the width the title slot gives the text.
     */
    internal val resetDialogTitle: @Composable () -> Unit = {
        Text("Reset / Kosongkan Data Lokal", textAlign = TextAlign.Center)
    }

    /**
     * The two bullet lines describe the two reset choices. Their wording is fixed here, separate
     * from whatever actions the dialog buttons run.
     */
    internal val resetOptionsText: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "Pilih jenis tindakan reset data lokal yang ingin kamu lakukan:",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = "\u2022 Kosongkan Total: Menghapus seluruh transaksi, agenda, dan riwayat di database lokal HP untuk menguji input data baru.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = "\u2022 Reset ke Data Demo: Mengembalikan contoh data transaksi & agenda awal.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    /**
     * Confirm label of the PIN dialog, typed for a RowScope slot like the other button contents.
     */
    internal val savePinButton: @Composable RowScope.() -> Unit = {
        Text("Simpan PIN")
    }

    internal val pinCancelButton: @Composable RowScope.() -> Unit = {
        Text("Batal")
    }

    /**
     * No size modifier is set, so the icon uses the Material icon default of 24dp.
     */
    internal val pinDialogIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            tint = primaryEmerald,
        )
    }

    internal val pinDialogTitle: @Composable () -> Unit = {
        Text("Atur PIN Aplikasi")
    }

    /**
     * newPinLabel and repeatPinLabel label the two PIN entry fields.
     */
    internal val newPinLabel: @Composable () -> Unit = {
        Text("PIN baru")
    }

    internal val repeatPinLabel: @Composable () -> Unit = {
        Text("Ulangi PIN")
    }

    internal val saveProfileButton: @Composable RowScope.() -> Unit = {
        Text("Simpan")
    }

    internal val editProfileCancelButton: @Composable RowScope.() -> Unit = {
        Text("Batal")
    }

    internal val editProfileDialogTitle: @Composable () -> Unit = {
        Text("Edit Profil Pengguna")
    }

    internal val fullNameLabel: @Composable () -> Unit = {
        Text("Nama Lengkap")
    }

    internal val emailLabel: @Composable () -> Unit = {
        Text("Alamat Email")
    }

    internal val phoneLabel: @Composable () -> Unit = {
        Text("Nomor HP / WhatsApp")
    }

    /**
     * Sample phone number shown as the field placeholder.
     */
    internal val phonePlaceholder: @Composable () -> Unit = {
        Text("0812-3456-7890")
    }

    /**
     * Bold text marks this as the closing action of the accounts dialog.
     */
    internal val accountsDoneButton: @Composable RowScope.() -> Unit = {
        Text("Selesai & Tutup", fontWeight = FontWeight.Bold)
    }

    internal val accountsDialogTitle: @Composable () -> Unit = {
        Text("Kelola Sumber Dana")
    }

    /**
     * The icon appears without text, so "Hapus" is given as its content description.
     */
    internal val deleteAccountIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = "Hapus",
            modifier = Modifier.size(16.dp),
            tint = expenseRed,
        )
    }

    /**
     * accountNameLabel and accountNoteLabel title the two fields for a new fund source; the second
     * says in its own text that it is optional.
     */
    internal val accountNameLabel: @Composable () -> Unit = {
        Text("Nama Bank / E-Wallet")
    }

    /**
     * Example names shown while the field is empty.
     */
    internal val accountNamePlaceholder: @Composable () -> Unit = {
        Text("mis. BRI, SeaBank, DANA")
    }

    internal val accountNoteLabel: @Composable () -> Unit = {
        Text("Catatan / No. Rekening (Opsional)")
    }

    internal val accountNotePlaceholder: @Composable () -> Unit = {
        Text("mis. Utama / Tabungan")
    }

    /**
     * Add icon and bold label placed into the receiving Row, the same pattern as
     * clearLocalDataButton.
     */
    internal val addAccountButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("Tambah Sumber Dana", fontWeight = FontWeight.Bold)
    }

    internal val saveBudgetButton: @Composable RowScope.() -> Unit = {
        Text("Simpan Target")
    }

    internal val budgetCancelButton: @Composable RowScope.() -> Unit = {
        Text("Batal")
    }

    /**
     * Title of the monthly budget dialog, alongside saveBudgetButton and budgetCancelButton.
     */
    internal val budgetDialogTitle: @Composable () -> Unit = {
        Text("Atur Anggaran Bulanan")
    }

    /**
     * Placeholder text for an empty budget field.
     */
    internal val noLimitPlaceholder: @Composable () -> Unit = {
        Text("Tanpa batas")
    }

    /**
     * White text is set explicitly, overriding the content color the button would otherwise
     * supply.
     */
    internal val messageOkButton: @Composable RowScope.() -> Unit = {
        Text("OK", color = Color.White)
    }
}
