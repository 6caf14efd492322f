/*
 * Holds fixed composable fragments for the AI assistant screen: button contents, field labels,
 * status badges, icons and two banners. None of them takes parameters or keeps state of its own.
 * Every function named as a button extends RowScope, so it can only be called where a RowScope
 * receiver is in scope, such as a Material button's content lambda. The multi-element buttons lay
 * out an icon, a spacer and a text in that order. In the two banner chains, the outer function
 * supplies a tinted, rounded Surface and delegates to an inner function for the padded content:
 * renderDraftExtractionBanner calls renderDraftExtractionSection, and renderPromptPanel calls
 * renderPromptTargetSection.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EditCalendar
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoveUp
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.SaklarSetujuiOtomatis
import com.example.ui.theme.expenseRed
import com.example.ui.theme.onErrorContainer
import com.example.ui.theme.primaryEmerald
import com.example.ui.theme.primaryFixed
import com.example.ui.theme.secondaryMint

// Static composable content shared by the AI assistant screen.

@Composable
internal fun RowScope.renderIconDismissButton() {
    // The RowScope receiver is never read; it only limits where this can be called. The icon and
    // the text share onSurfaceVariant, so the label reads as muted. A null contentDescription
    // leaves screen readers to announce only the text.
    Icon(Icons.Filled.Cancel, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.width(4.dp))
    Text("Abaikan", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
}

/**
 * No style or color is given, so the text takes both from whatever slot encloses it, such as a
 * text field label.
 */
@Composable
internal fun renderAgendaTitleLabel() = Text("Judul agenda")

/**
 * fillMaxWidth combined with Arrangement.Center centers the lock icon and the note across the full
 * width. CenterVertically lines up the 15 dp icon with the smaller label text.
 */
@Composable
internal fun BoxScope.renderEncryptionNote() = Row(
    Modifier.fillMaxWidth().padding(vertical = 4.dp),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically
) {
    Icon(Icons.Filled.Lock, null, Modifier.size(15.dp), tint = primaryEmerald)
    Spacer(Modifier.width(6.dp))
    Text("Enkripsi Catatan • Sinkronisasi Dua Arah Otomatis", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
}

@Composable
internal fun renderEditAgendaParamLabel() = Text("Ubah Parameter Agenda")

/**
 * The 6 dp gap is wider than the 4 dp used by the dismiss fragments. No tint or color is set, so
 * the icon and the bold text inherit the button's content color.
 */
@Composable
internal fun RowScope.renderOpenAssistantChatButton() {
    Icon(Icons.Filled.Chat, null, Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Buka Chat Asisten", fontWeight = FontWeight.Bold)
}

@Composable
internal fun RowScope.renderCancelButton() = Text("Batal")

/**
 * The padding sits on the Text modifier, so it pads inside any background the caller draws behind
 * the badge. copy keeps every labelSmall attribute and overrides only the size, to 10 sp.
 */
@Composable
internal fun renderWaitingStatusLabel() = Text(
    "Menunggu",
    Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
)

/**
 * Color.White is fixed and does not follow the theme, so legibility depends on the container color
 * the caller chooses.
 */
@Composable
internal fun RowScope.renderOkButton() = Text("OK", color = Color.White)

@Composable
internal fun RowScope.renderKeepSaveButton() = Text("Tetap simpan", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)

@Composable
internal fun renderDoneLabel() = Text("Selesai")

/**
 * Same text, sizes and style as renderEditCalendarButton; only the icon differs.
 */
@Composable
internal fun RowScope.renderEditButton() {
    Icon(Icons.Filled.Edit, null, Modifier.size(14.dp))
    Spacer(Modifier.width(4.dp))
    Text("Ubah", style = MaterialTheme.typography.labelMedium)
}

@Composable
internal fun RowScope.renderDismissAllButton() = Text("Abaikan Semua", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)

/**
 * Produces exactly the same output as renderAmountInputLabel.
 */
@Composable
internal fun renderAmountLabel() = Text("Nominal (Rp)")

/**
 * This uses a 12 dp icon, a 4 dp gap and 10 sp text, the same sizes as renderMoveTimeButton,
 * renderCompareCalendarButton and renderAdjustBudgetButton.
 */
@Composable
internal fun RowScope.renderMoveToBackupButton() {
    Icon(Icons.Filled.MoveUp, null, Modifier.size(12.dp))
    Spacer(Modifier.width(4.dp))
    Text("Alihkan ke Pos Cadangan", style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
}

@Composable
internal fun RowScope.renderSaveButton() = Text("Simpan")

@Composable
internal fun RowScope.renderMoveTimeButton() {
    Icon(Icons.Filled.Schedule, null, Modifier.size(12.dp))
    Spacer(Modifier.width(4.dp))
    Text("Pindahkan ke 10.30 WIB", style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
}

@Composable
internal fun RowScope.renderSendToAiButton() {
    // The 16 dp icon and 6 dp gap match renderOpenAssistantChatButton. The text is unstyled, so it
    // takes the button's typography.
    Icon(Icons.Filled.Send, null, Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Kirim ke AI")
}

@Composable
internal fun renderAmountInputLabel() = Text("Nominal (Rp)")

/**
 * Delegates entirely to SaklarSetujuiOtomatis with no arguments; the BoxScope receiver only
 * restricts the call site.
 */
@Composable
internal fun BoxScope.renderAutoApproveSwitch() = SaklarSetujuiOtomatis()

/**
 * Unlike the decorative icons, this icon and the next two pass a contentDescription, so screen
 * readers announce them even with no text beside them.
 */
@Composable
internal fun renderVoiceLabel() = Icon(Icons.Filled.Mic, "Suara", tint = secondaryMint)

@Composable
internal fun renderCancelLabel() = Icon(Icons.Filled.Close, "Batal", tint = MaterialTheme.colorScheme.outline)

/**
 * The 18 dp size overrides the Icon default of 24 dp.
 */
@Composable
internal fun renderBackIcon() = Icon(Icons.Filled.ArrowBack, "Kembali", Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurface)

@Composable
internal fun renderTransactionTitleLabel() = Text("Judul Transaksi")

@Composable
internal fun renderExecutionTimeLabel() = Text("Waktu Pelaksanaan")

/**
 * Spacing comes from Arrangement.spacedBy rather than a Spacer. The icon and the text share
 * expenseRed, and the icon has its own contentDescription, so screen readers hear both the icon
 * and the text.
 */
@Composable
internal fun renderBlockAppSection() = Row(
    Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    Icon(Icons.Filled.Block, "Blokir aplikasi", Modifier.size(12.dp), tint = expenseRed)
    Text("Blokir App", color = expenseRed, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
}

/**
 * Alignment.Top pins the 20 dp icon to the title's first line, which matters once the longer
 * description wraps. The Column stacks the title over the description with no extra gap.
 */
@Composable
internal fun renderDraftExtractionSection() = Row(
    Modifier.padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top
) {
    Icon(Icons.Filled.Description, null, Modifier.size(20.dp), tint = primaryEmerald)
    Column {
        Text("Draft Ekstraksi • Belum Masuk Buku Kas", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall.copy(fontSize = 13.sp))
        Text("AI memecah teks menjadi 2 entitas resmi terpisah. Periksa parameter sebelum mengikat data ke catatan permanen.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp))
    }
}

/**
 * The AnimatedVisibilityScope receiver means this can only be called from an AnimatedVisibility
 * content block. The Surface arguments are positional: the modifier, an 8 dp rounded shape, then
 * surfaceDim as the color.
 */
@Composable
internal fun AnimatedVisibilityScope.renderPromptPanel() = Surface(
    Modifier.fillMaxWidth().padding(top = 4.dp),
    RoundedCornerShape(8.dp),
    MaterialTheme.colorScheme.surfaceDim,
    content = { renderPromptTargetSection() }
)

/**
 * The 8 dp padding keeps the text clear of the rounded corners drawn by renderPromptPanel. The
 * bold primaryEmerald label stands apart from the muted 11 sp body below it.
 */
@Composable
internal fun renderPromptTargetSection() = Column(Modifier.padding(8.dp)) {
    Text("Prompt Target:", color = primaryEmerald, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
    Text("System: Ekstrak entitas multi-intensi dari pesan raw menjadi (1) Record Buku Kas dan (2) Jadwal Kalender terverifikasi dengan enkripsi lokal on-device.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp))
}

@Composable
internal fun renderMeetingNameLabel() = Text("Nama Rapat / Agenda")

@Composable
internal fun renderRpLabel() = Text("Rp", fontWeight = FontWeight.Bold)

/**
 * The padding is tighter than renderWaitingStatusLabel, 4 by 1 dp against 8 by 2 dp. The color
 * comes from onErrorContainer in the app theme package, not from MaterialTheme.colorScheme.
 */
@Composable
internal fun renderConflictLabel() = Text(
    "Konflik",
    Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
    color = onErrorContainer,
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
)

@Composable
internal fun renderScanLabel() = Icon(Icons.Filled.QrCodeScanner, "Scan", tint = primaryEmerald)

@Composable
internal fun renderEditFinancialParamLabel() = Text("Ubah Parameter Finansial")

@Composable
internal fun renderCategoryLabel() = Text("Kategori")

/**
 * Unlike renderIgnoreButton, no tint or color is set here, so the icon and the bold text inherit
 * the button's content color.
 */
@Composable
internal fun RowScope.renderIgnoreTextButton() {
    Icon(Icons.Filled.Close, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("Abaikan", fontWeight = FontWeight.Bold)
}

@Composable
internal fun renderStartLabel() = Text("Mulai")

/**
 * The null description makes this 14 dp icon decorative for accessibility.
 */
@Composable
internal fun renderAddOptionIcon() = Icon(Icons.Filled.Add, null, Modifier.size(14.dp), tint = primaryEmerald)

@Composable
internal fun RowScope.renderSaveTextButton() = Text("Simpan")

@Composable
internal fun renderDateLabel() = Text("Tanggal")

@Composable
internal fun RowScope.renderCompareCalendarButton() {
    Icon(Icons.Filled.DateRange, null, Modifier.size(12.dp))
    Spacer(Modifier.width(4.dp))
    Text("Bandingkan di Kalender", style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
}

@Composable
internal fun RowScope.renderAdjustBudgetButton() {
    Icon(Icons.Filled.Tune, null, Modifier.size(12.dp))
    Spacer(Modifier.width(4.dp))
    Text("Sesuaikan Budget", style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
}

@Composable
internal fun RowScope.renderEditCalendarButton() {
    Icon(Icons.Filled.EditCalendar, null, Modifier.size(14.dp))
    Spacer(Modifier.width(4.dp))
    Text("Ubah", style = MaterialTheme.typography.labelMedium)
}

/**
 * Same output as renderCancelButton; likewise, renderSaveTextButton matches renderSaveButton.
 */
@Composable
internal fun RowScope.renderCancelTextButton() = Text("Batal")

/**
 * Matches renderIconDismissButton in tint, spacing, text and style, except that it uses the Close
 * icon instead of Cancel.
 */
@Composable
internal fun RowScope.renderIgnoreButton() {
    Icon(Icons.Filled.Close, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.width(4.dp))
    Text("Abaikan", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
}

/**
 * The positional Surface arguments give the modifier, a 12 dp rounded shape and primaryFixed at
 * alpha 0.35, so whatever lies behind shows through. renderDraftExtractionSection adds its own 12
 * dp inner padding.
 */
@Composable
internal fun BoxScope.renderDraftExtractionBanner() = Surface(
    Modifier.fillMaxWidth(),
    RoundedCornerShape(12.dp),
    primaryFixed.copy(alpha = 0.35f),
    content = { renderDraftExtractionSection() }
)

/**
 * No tint or color is set, so the Done icon and the bold text follow the button's content color.
 */
@Composable
internal fun RowScope.renderApproveButton() {
    Icon(Icons.Filled.Done, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("Setujui", fontWeight = FontWeight.Bold)
}
