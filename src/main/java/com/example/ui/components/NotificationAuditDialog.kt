/*
 * Shows an audit dialog over captured notification logs. It collects the repository's log and
 * blocked-app flows, hides logs whose package is blocked, narrows the rest to pending ones on the
 * Menunggu tab, drops duplicate ids and lists them in a height-capped scrolling column. Above the
 * list it reports whether the notification listener is enabled and offers a test button. That
 * button rebinds the listener, feeds a randomly chosen simulated notification to the repository,
 * and then either sends a real test notification or opens the app's notification settings. A setup
 * guide appears while the listener is off. NotificationLogCard renders one log: a pending log gets
 * an editable draft of kind, amount, category and account, seeded from the log and from an account
 * detected in its text, which it hands to onApprove; onIgnore and onBlockApp dismiss it instead. A
 * settled log shows its audit reason.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppDataRepository
import com.example.data.DeteksiAkun
import com.example.data.NotificationPermissionHelper
import com.example.model.NotificationLogItem
import com.example.ui.screens.AppIconImage
import com.example.ui.theme.PrimaryContainer
import com.example.ui.theme.PrimaryEmerald
import com.example.ui.theme.SecondaryContainer
import com.example.ui.theme.WarningContainer

/**
 * Needs a repository whose notificationLogs and blockedApps can be collected as state. onDismiss
 * is reached three ways: the Tutup confirm button, the close icon in the header, and the dialog's
 * own dismiss request (outside tap or back).
 */
@Composable
fun NotificationAuditDialog(
    repository: AppDataRepository,
    onDismiss: () -> Unit
) {
    // Used for the permission checks and helper calls in the button handlers, and passed down
    // unchanged to every list row.
    val context = LocalContext.current
    // Every emission from either flow recomposes the dialog, and because logs and blockedApps are
    // keys of the displayedLogs remember, the filtering below runs again.
    val logs by repository.notificationLogs.collectAsState()
    // Only the keys of this map are consulted here: a log is hidden when its packageName is one of
    // them.
    val blockedApps by repository.blockedApps.collectAsState()
    // Holds a tab label, not a status value, and starts on the pending tab. It is compared
    // literally with "Menunggu", and any other value, which the tabs only ever set to "Semua",
    // shows every non-blocked log. It resets whenever the dialog leaves composition.
    var selectedFilter by remember { mutableStateOf("Menunggu") }

    // Read once per context, so the header status, the monitoring notice and the setup guide all
    // reflect this single check. It is not repeated when the user returns from settings while the
    // dialog stays open.
    val isEnabled = remember(context) {
        NotificationPermissionHelper.isNotificationListenerEnabled(context)
    }

    // Logs from blocked apps are hidden; the "Menunggu" tab keeps only pending logs
    val displayedLogs = remember(logs, blockedApps, selectedFilter) {
        val base = logs.filter { !blockedApps.containsKey(it.packageName) }
        // The tab label "Menunggu" is matched against the status "MENUNGGU", which differs in
        // case. Example: logs A (MENUNGGU), B (DISETUJUI) and C (MENUNGGU, package blocked) give
        // base = A, B; this tab then shows A, and Semua shows A and B.
        if (selectedFilter == "Menunggu") {
            base.filter { it.status == "MENUNGGU" }
        } else {
            base
        }
    }

    // Only a confirm slot is supplied, so the dialog has a single full-width Tutup action and no
    // separate dismiss button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(text = "Tutup")
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        title = {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left cluster of the header; the outer SpaceBetween row pushes it to the start
                // and the close icon to the end.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Clip is applied before background so the PrimaryContainer fill is painted
                    // inside the circle rather than as a square.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(PrimaryContainer),
                        contentAlignment = Alignment.Center
                    ) {
                        // Purely decorative, so it has no content description; the title beside it
                        // carries the meaning.
                        Icon(
                            imageVector = Icons.Default.Notifications,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                    }
                    Column {
                        Text(
                            text = "Audit Notifikasi AI",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // Text and colour both switch on the same isEnabled value: emerald when
                        // active, the theme's error colour when not.
                        Text(
                            text = if (isEnabled) "Akses Listener: Aktif ✅" else "Akses Listener: Belum Aktif",
                            color = if (isEnabled) PrimaryEmerald else MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp)
                        )
                    }
                }
                // Performs the same dismissal as the Tutup button.
                IconButton(onClick = onDismiss) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = "Tutup")
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Status Monitoring notice
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerLowest
                ) {
                    // The text column takes weight 1f, so the button keeps its natural width and
                    // the description wraps instead of pushing the button off the row.
                    Row(
                        modifier = Modifier.padding(10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Status Pembaca AI",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelSmall
                            )
                            // Which message is shown depends only on the remembered isEnabled
                            // value.
                            Text(
                                text = if (isEnabled) "Membaca notifikasi BCA, Mandiri, QRIS, GoPay, OVO" else "Izinkan akses agar AI membaca notifikasi bank",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall.copy(fontSize = 10.5.sp)
                            )
                        }
                        // The steps run in a fixed order on every tap. The listener is rebound
                        // first, the simulated notification is pushed to the repository next, and
                        // only then is the permission checked. The simulation therefore happens
                        // whether or not the app may post notifications. (0..4).random() picks one
                        // of five indices, 0 to 4 inclusive, each equally likely.
                        Button(
                            onClick = {
                                // Trigger immediate re-bind of listener just in case it was restarted or locked
                                NotificationPermissionHelper.toggleRebindListener(context)

                                // Trigger instant internal notification processing for testing
                                val testIdx = (0..4).random()
                                repository.simulateIncomingNotification(testIdx)

                                if (!NotificationPermissionHelper.areNotificationsEnabled(context)) {
                                    // Direct user to allow physical alerts
                                    NotificationPermissionHelper.openAppNotificationSettings(context)
                                } else {
                                    // Reached only when areNotificationsEnabled reports true;
                                    // otherwise the user is sent to the app's notification
                                    // settings instead.
                                    NotificationPermissionHelper.sendTestNotification(context)
                                }
                            },
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = PrimaryEmerald),
                            contentPadding = PaddingValues(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 4.dp)
                        ) {
                            Text(text = "Uji Notifikasi")
                        }
                    }
                }

                // Takes no parameters, so it receives neither the repository nor any of this
                // dialog's state from here.
                SaklarSetujuiOtomatis()

                // Setup walkthrough guide while the listener is disabled
                if (!isEnabled) {
                    // Shown only when the single remembered check found the listener disabled.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = WarningContainer
                    ) {
                        Column(
                            modifier = Modifier.padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = "\ud83d\udccc Panduan Mengaktifkan Pembaca Notifikasi:",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelSmall
                            )
                            // All three steps are one string joined with newlines, so a single
                            // Text draws them as separate lines.
                            Text(
                                text = "1. Klik tombol \"Buka Pengaturan\" di bawah.\n2. Cari AturAI & aktifkan sakelar Akses Notifikasi.\n3. (Android 13/14): Jika tertulis Setelan Terbatas, buka Pengaturan HP -> Aplikasi -> AturAI -> Titik Tiga (\u22ee) -> Izinkan setelan terbatas.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall.copy(fontSize = 10.sp)
                            )
                            // This button opens the listener-access settings. The test button
                            // above opens the app's notification settings instead.
                            Button(
                                onClick = {
                                    // Rebind before opening settings so the service resumes
                                    NotificationPermissionHelper.toggleRebindListener(context)
                                    NotificationPermissionHelper.openNotificationListenerSettings(context)
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 4.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = PrimaryEmerald)
                            ) {
                                Text(text = "Buka Pengaturan")
                            }
                        }
                    }
                }

                // Tab Filter
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                        .padding(2.dp)
                ) {
                    // The same string serves as the tab label, the value stored in selectedFilter
                    // and the key of the count choice, so renaming one of them means renaming all
                    // uses.
                    listOf("Menunggu", "Semua").forEach { filter ->
                        val isActive = selectedFilter == filter
                        // Counts are recomputed from logs on every recomposition, independent of
                        // which tab is active. Example: three logs, two of them MENUNGGU, give the
                        // labels "Menunggu (2)" and "Semua (3)".
                        val count = if (filter == "Menunggu") logs.count { it.status == "MENUNGGU" } else logs.size
                        // Each tab takes half the row. Tapping one sets selectedFilter, which
                        // changes a key of the displayedLogs remember and triggers refiltering.
                        // The active tab is marked with surfaceDim and a 1dp shadow.
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { selectedFilter = filter },
                            shape = RoundedCornerShape(8.dp),
                            color = if (isActive) MaterialTheme.colorScheme.surfaceDim else Color.Transparent,
                            shadowElevation = if (isActive) 1.dp else 0.dp
                        ) {
                            Text(
                                text = "$filter ($count)",
                                modifier = Modifier.padding(vertical = 6.dp),
                                color = if (isActive) PrimaryEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp)
                            )
                        }
                    }
                }

                // distinctBy keeps the first log for each id in list order, for example ids [5, 7,
                // 5] become [5, 7]. This matters because the LazyColumn below keys rows by id, and
                // Compose rejects duplicate keys in a lazy list at runtime.
                val uniqueLogs = remember(displayedLogs) {
                    displayedLogs.distinctBy { it.id }
                }

                // The 320dp cap stops a long list from growing the dialog without limit; anything
                // beyond the cap scrolls inside the column.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The placeholder is added as an ordinary list item. When the list is empty,
                    // the items call below adds nothing after it. The message follows the selected
                    // tab.
                    if (uniqueLogs.isEmpty()) {
                        item {
                            Text(
                                text = if (selectedFilter == "Menunggu") "Tidak ada notifikasi yang menunggu." else "Belum ada notifikasi.",
                                modifier = Modifier.padding(vertical = 12.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // Rows are declared by count, with each row's key taken from its log's id.
                    // Remembered state inside a row therefore follows the log rather than its
                    // position when the list changes. Each row is rendered by
                    // NotificationLogItemContent from its index into uniqueLogs.
                    items(
                        uniqueLogs.size,
                        key = ItemKeyLambda({ (it as NotificationLogItem).id }, uniqueLogs),
                        contentType = ItemContentTypeLambda(NullContentType, uniqueLogs)
                    ) { index ->
                        NotificationLogItemContent(index, uniqueLogs, repository, context)
                    }
                }
            }
        },
        shape = RoundedCornerShape(24.dp)
    )
}

/**
 * Renders one log and reports the user's decision only through its three callbacks. onApprove
 * receives the draft as kind, amount, category and account, in that order. onIgnore and onBlockApp
 * take no arguments, so the caller must already know which log they concern.
 */
@Composable
internal fun NotificationLogCard(
    item: NotificationLogItem,
    repository: AppDataRepository,
    onApprove: (String, Long, String, String) -> Unit,
    onIgnore: () -> Unit,
    onBlockApp: () -> Unit
) {
    // Gates the block icon, the draft editor and the Abaikan/Setujui buttons; a non-pending log
    // shows only its audit reason.
    val isPending = item.status == "MENUNGGU"
    // Any status other than the three listed is shown as Dilewati.
    val statusText = when (item.status) {
        "MENUNGGU" -> "Menunggu"
        "DIABAIKAN" -> "Diabaikan"
        "DISETUJUI" -> "Disetujui"
        else -> "Dilewati"
    }
    // DIABAIKAN has no colour of its own and shares the neutral fallback with unknown statuses.
    val statusColor = when (item.status) {
        "MENUNGGU" -> WarningContainer
        "DISETUJUI" -> SecondaryContainer
        else -> MaterialTheme.colorScheme.surfaceContainerHighest
    }

    // Editable draft values, reset whenever the log changes
    var isEditing by remember(item.id) { mutableStateOf(false) }
    // A blank or whitespace-only kind starts the draft as PENGELUARAN. Like the other drafts, it
    // is re-seeded only when item.id changes.
    var kind by remember(item.id) { mutableStateOf(item.kind.ifBlank { "PENGELUARAN" }) }
    // A zero or negative amount starts the field empty rather than showing "0"; for example, 25000
    // becomes the text "25000".
    var amountText by remember(item.id) { mutableStateOf(if (item.amount > 0L) item.amount.toString() else "") }
    var category by remember(item.id) { mutableStateOf(item.category) }
    // Computed once per log. A null result means no account was detected, which both shows the
    // account picker without editing and sets the flag passed to PilihRekening.
    val detectedAccount = remember(item.id) {
        DeteksiAkun.dariNotifikasi(item.packageName, item.appName, item.text)
    }
    // Falls back to repository.akunDefault() when detection returns null.
    var account by remember(item.id) { mutableStateOf(detectedAccount ?: repository.akunDefault()) }

    // Read in the card's composition and used by kindColorOf for any kind it does not recognise.
    val defaultKindColor = MaterialTheme.colorScheme.outline

    // Declared @Composable because it reads the theme's error colour for PENGELUARAN.
    @Composable
    fun kindColorOf(kind: String): Color = when (kind) {
        "PEMASUKAN" -> PrimaryEmerald
        "PENGELUARAN" -> MaterialTheme.colorScheme.error
        "AGENDA" -> PrimaryContainer
        else -> defaultKindColor
    }

    // A plain function with no theme access; any unknown kind is labelled Lainnya.
    fun kindLabelOf(kind: String): String = when (kind) {
        "PEMASUKAN" -> "Pemasukan"
        "PENGELUARAN" -> "Pengeluaran"
        "AGENDA" -> "Agenda"
        else -> "Lainnya"
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceDim),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Header row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Receives the package and app name plus a 24dp modifier clipped to rounded
                    // corners.
                    AppIconImage(
                        item.packageName,
                        item.appName,
                        Modifier
                            .size(24.dp)
                            .clip(RoundedCornerShape(6.dp))
                    )
                    Text(
                        text = item.appName,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall.copy(fontSize = 12.sp)
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only pending logs can be blocked from here, and a tap calls onBlockApp
                    // directly with no confirmation step.
                    if (isPending) {
                        Surface(
                            modifier = Modifier.clickable { onBlockApp() },
                            shape = CircleShape,
                            color = MaterialTheme.colorScheme.surfaceContainerHighest,
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Blokir Aplikasi",
                                modifier = Modifier
                                    .padding(4.dp)
                                    .size(12.dp)
                            )
                        }
                    }
                    // A pill whose text and colour come from the status mappings above.
                    Surface(shape = CircleShape, color = statusColor) {
                        Text(
                            text = statusText,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp)
                        )
                    }
                }
            }

            // Long notification text is cut to three lines.
            Text(
                text = item.text,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 3,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp)
            )

            if (isPending) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The chip's background is the kind's colour at 14% alpha and its label uses
                    // the full colour, so both change together when the kind is edited.
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = kindColorOf(kind).copy(alpha = 0.14f)
                    ) {
                        Text(
                            text = kindLabelOf(kind),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            color = kindColorOf(kind),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
                        )
                    }
                    // The amount is formatted from the draft text, not from item.amount. Empty
                    // text, or a digit string too long for a Long such as twenty nines, parses to
                    // null and is shown as formatRupiah(0).
                    if (kind != "AGENDA") {
                        Text(
                            text = AppDataRepository.formatRupiah(amountText.toLongOrNull() ?: 0L),
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium
                        )
                    } else {
                        // Keeps the Ubah/Selesai toggle pushed to the end when the amount is
                        // hidden for AGENDA.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                    // Toggles the editor on and off; the draft values persist across toggles.
                    Text(
                        text = if (isEditing) "Selesai" else "Ubah",
                        modifier = Modifier.clickable { isEditing = !isEditing },
                        color = PrimaryEmerald,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp)
                    )
                }

                // Account picker is shown while editing or when no account was detected
                if (kind != "AGENDA" && (isEditing || detectedAccount == null)) {
                    // The picker receives the repository, the current account, a setter that
                    // updates the draft, and a flag that is true only when detection found
                    // nothing.
                    PilihRekening(repository, account, { account = it }, detectedAccount == null)
                }

                // The kind selector and the text fields exist only while editing.
                if (isEditing) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Choosing AGENDA hides the amount, category and account inputs. Their
                        // draft values are kept and are still passed to onApprove.
                        listOf("PENGELUARAN", "PEMASUKAN", "AGENDA").forEach { option ->
                            val isSelected = kind == option
                            Surface(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable { kind = option },
                                shape = RoundedCornerShape(8.dp),
                                color = if (isSelected) kindColorOf(option).copy(alpha = 0.18f) else MaterialTheme.colorScheme.surfaceContainerHighest
                            ) {
                                Text(
                                    text = kindLabelOf(option),
                                    modifier = Modifier
                                        .padding(vertical = 6.dp)
                                        .fillMaxWidth(),
                                    color = if (isSelected) kindColorOf(option) else MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
                                )
                            }
                        }
                    }
                    if (kind != "AGENDA") {
                        // Non-digit characters are stripped as they are typed or pasted, so "Rp
                        // 25.000" becomes "25000". The text stays parseable unless it exceeds the
                        // Long range.
                        OutlinedTextField(
                            value = amountText,
                            onValueChange = { input -> amountText = input.filter { it.isDigit() } },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = MaterialTheme.typography.bodyMedium,
                            label = { Text(text = "Jumlah") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true
                        )
                        // Category is free text with no validation; whatever is typed is sent on
                        // approval.
                        OutlinedTextField(
                            value = category,
                            onValueChange = { category = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = MaterialTheme.typography.bodyMedium,
                            label = { Text(text = "Kategori") },
                            singleLine = true
                        )
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Abaikan forwards straight to onIgnore without touching the draft.
                    OutlinedButton(
                        onClick = onIgnore,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = PaddingValues(vertical = 6.dp)
                    ) {
                        Text(text = "Abaikan")
                    }
                    // Sends the current draft. An empty or unparseable amount is sent as 0L, and
                    // for AGENDA the hidden amount, category and account are still included.
                    Button(
                        onClick = {
                            onApprove(kind, amountText.toLongOrNull() ?: 0L, category, account)
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryEmerald),
                        contentPadding = PaddingValues(vertical = 6.dp)
                    ) {
                        Text(text = "Setujui")
                    }
                }
            } else {
                // Settled logs show only their audit reason, truncated to one line.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = MaterialTheme.colorScheme.outline
                    )
                    Text(
                        text = item.auditReason,
                        color = MaterialTheme.colorScheme.outline,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
                    )
                }
            }
        }
    }
}
