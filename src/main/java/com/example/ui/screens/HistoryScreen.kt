/*
 * Draws the history tab as one LazyColumn: a row of quick-entry buttons, a three-way filter, and
 * then the list the filter picks (transactions with income and expense totals, agendas, or
 * notification logs). The repository's flows are collected as Compose state, so every emission
 * redraws the list. Agenda and notification rows are built by content objects that receive the
 * shared MutableState holders and write to them. Putting a message in infoSnackbarState shows it
 * once in the SnackbarHost. Setting editingTx or editingAgenda opens the matching edit dialog,
 * whose save and delete callbacks call the repository, close the dialog and post a message.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.example.model.AgendaItem
import com.example.model.NotificationLogItem
import com.example.model.TransactionItem
import com.example.ui.components.PilihRekening
import com.example.ui.theme.ExpenseRed
import com.example.ui.theme.PrimaryEmerald
import com.example.ui.theme.SecondaryContainer
import com.example.ui.theme.WarningContainer

/**
 * Each pair is a key and its label. The key is what filter holds and what the when below matches
 * on. The label is only displayed.
 */
private val historyFilters = listOf("TRANSAKSI" to "Transaksi", "AGENDA" to "Agenda", "NOTIFIKASI" to "Notifikasi")

/**
 * Riwayat tab: every transaction, agenda or notification log, by filter. The filter starts at
 * initialFilter and follows it when the caller changes it (the bell opens NOTIFIKASI while this
 * tab is shown). Transactions and agendas open an edit dialog; a notification card blocks its app.
 */
@Composable
fun HistoryScreen(
    repository: AppDataRepository,
    onOpenAddTransaction: () -> Unit,
    onOpenAddAgenda: () -> Unit,
    onOpenScanner: () -> Unit,
    onOpenVoice: () -> Unit,
    initialFilter: String,
) {
    // Used only to hand to NotificationItemContent; nothing else in this function reads it.
    val context = LocalContext.current
    val transactions by repository.transactions.collectAsState()
    val agendas by repository.agendas.collectAsState()
    val notificationLogs by repository.notificationLogs.collectAsState()
    // Kept as the State object rather than delegated, and passed on as is. This function never
    // reads its value, so a change to blocked apps does not invalidate this scope through a read
    // here.
    val blockedAppsState = repository.blockedApps.collectAsState()
    val income by repository.income.collectAsState()
    val expense by repository.expense.collectAsState()
    // Keyed on initialFilter, so a new value from the caller replaces whatever pill the user
    // chose. A recomposition with the same initialFilter keeps the user's choice.
    var filter by remember(initialFilter) { mutableStateOf(initialFilter) }
    // The holder objects are passed into HistoryAgendaItemContent and NotificationItemContent,
    // while the delegated vars let this function read and clear them. Both sides therefore share
    // one value; for example, HistoryPayBillAction sets a message here after payBill returns.
    val infoSnackbarState = remember { mutableStateOf<String?>(null) }
    var infoSnackbar by infoSnackbarState
    val editingTxState = remember { mutableStateOf<TransactionItem?>(null) }
    var editingTx by editingTxState
    val editingAgendaState = remember { mutableStateOf<AgendaItem?>(null) }
    var editingAgenda by editingAgendaState
    val snackbarHostState = remember { SnackbarHostState() }
    // Runs whenever the message changes. showSnackbar suspends until the snackbar is dismissed and
    // only then clears the message, so posting the same text again while it is shown starts no new
    // effect. A different message cancels this coroutine, which removes the current snackbar, and
    // shows the new one.
    LaunchedEffect(infoSnackbar) {
        infoSnackbar?.let { message ->
            snackbarHostState.showSnackbar(message)
            infoSnackbar = null
        }
    }

    // The Box lets the SnackbarHost sit over the bottom of the list rather than take a row of its
    // own.
    Box(modifier = Modifier.fillMaxSize()) {
        // The 88dp bottom content padding leaves empty space below the last row.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 12.dp, bottom = 88.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Pintasan
            item {
                // Four shortcut buttons with equal width, since each gets weight 1f. They only
                // invoke the caller's callbacks.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    QuickEntryButton("Transaksi Baru", Icons.AutoMirrored.Filled.ReceiptLong, onOpenAddTransaction, Modifier.weight(1f))
                    QuickEntryButton("Agenda Baru", Icons.AutoMirrored.Filled.EventNote, onOpenAddAgenda, Modifier.weight(1f))
                    QuickEntryButton("Pindai", Icons.Filled.DocumentScanner, onOpenScanner, Modifier.weight(1f))
                    QuickEntryButton("Suara", Icons.Filled.Mic, onOpenVoice, Modifier.weight(1f))
                }
            }

            // Filter
            item {
                // Segmented control. The selected pill gets a lighter surface, a 2dp shadow,
                // emerald bold text; the others blend into the track.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) {
                    Row(modifier = Modifier.fillMaxWidth().padding(4.dp)) {
                        historyFilters.forEach { (key, label) ->
                            val selected = filter == key
                            // Tapping changes only local state. The caller is not told, so its
                            // initialFilter stays as it was.
                            Surface(
                                onClick = { filter = key },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(20.dp),
                                color = if (selected) MaterialTheme.colorScheme.surfaceContainerLowest else MaterialTheme.colorScheme.surfaceContainerHigh,
                                shadowElevation = if (selected) 2.dp else 0.dp,
                            ) {
                                Text(
                                    label,
                                    modifier = Modifier.padding(vertical = 8.dp),
                                    color = if (selected) PrimaryEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                    }
                }
            }

            // Any filter other than AGENDA or NOTIFIKASI, including an unknown initialFilter,
            // shows the transaction list. In that case no pill looks selected.
            when (filter) {
                "AGENDA" -> {
                    // The empty note is a separate row. The items call below still runs with a
                    // count of zero and adds nothing.
                    if (agendas.isEmpty()) item { EmptyListNote("Belum ada agenda.") }
                    // HistoryAgendaItemContent casts each element to AgendaItem, and the key
                    // lambda does the same cast to read id. Lazy list keys must be unique, so two
                    // agendas with the same id would fail.
                    val agendaContent = HistoryAgendaItemContent(agendas, repository, infoSnackbarState, editingAgendaState)
                    items(
                        agendas.size,
                        key = AgendaItemsKey({ (it as AgendaItem).id }, agendas),
                        contentType = AgendaItemsContentType(AgendaItemsNoContentType, agendas),
                    ) { index ->
                        agendaContent(this, index)
                    }
                }
                "NOTIFIKASI" -> {
                    // Same pattern as agendas: an empty note, then one row per log, keyed by the
                    // log's id.
                    if (notificationLogs.isEmpty()) item { EmptyListNote("Belum ada log notifikasi.") }
                    val notificationContent = NotificationItemContent(notificationLogs, repository, context, blockedAppsState, infoSnackbarState)
                    items(
                        notificationLogs.size,
                        key = NotificationItemsKey({ (it as NotificationLogItem).id }, notificationLogs),
                        contentType = NotificationItemsContentType(NotificationItemsNoContentType, notificationLogs),
                    ) { index ->
                        notificationContent(this, index)
                    }
                }
                else -> {
                    // The totals come from the repository's income and expense flows, not from
                    // summing the list shown below. Both are formatted with formatRupiah.
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            TotalCard("Pemasukan", AppDataRepository.formatRupiah(income), PrimaryEmerald, Modifier.weight(1f))
                            TotalCard("Pengeluaran", AppDataRepository.formatRupiah(expense), ExpenseRed, Modifier.weight(1f))
                        }
                    }
                    // An empty list still shows the totals row above this note.
                    if (transactions.isEmpty()) item { EmptyListNote("Belum ada transaksi.") }
                    // Rows are built by TransactionItemContent, which receives editingTxState.
                    // Writing a transaction into that holder opens the edit dialog further down.
                    val transactionContent = TransactionItemContent(transactions, editingTxState)
                    items(
                        transactions.size,
                        key = TransactionItemsKey({ (it as TransactionItem).id }, transactions),
                        contentType = TransactionItemsContentType(TransactionItemsNoContentType, transactions),
                    ) { index ->
                        transactionContent(this, index)
                    }
                }
            }
        }
        // Aligned bottom centre with 16dp padding, drawn over the list.
        SnackbarHost(
            snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
        )
    }

    // Drawn outside the Box and only while editingTx is non-null. Each callback calls the
    // repository first, then clears editingTx to close the dialog, then posts a message. The
    // subtitle is passed back unchanged, since the dialog does not edit it. The save message uses
    // the new title; the delete message uses the old one.
    editingTx?.let { tx ->
        TransactionEditDialog(
            repository = repository,
            tx = tx,
            onDismiss = { editingTx = null },
            onSave = { title, amount, isExpense, account, category, note ->
                repository.editTransaction(tx.id, title, tx.subtitle, amount, isExpense, account, category, note)
                editingTx = null
                infoSnackbar = "Transaksi $title diperbarui!"
            },
            onDelete = {
                repository.deleteTransaction(tx.id)
                editingTx = null
                infoSnackbar = "Transaksi ${tx.title} dihapus."
            },
        )
    }

    // Same flow as the transaction dialog, with editAgendaItem and deleteAgendaItem keyed on
    // agenda.id.
    editingAgenda?.let { agenda ->
        AgendaEditDialog(
            agenda = agenda,
            onDismiss = { editingAgenda = null },
            onSave = { title, category, date, timeStart, timeEnd, location, notes ->
                repository.editAgendaItem(agenda.id, title, category, date, timeStart, timeEnd, location, notes)
                editingAgenda = null
                infoSnackbar = "Agenda $title diperbarui!"
            },
            onDelete = {
                repository.deleteAgendaItem(agenda.id)
                editingAgenda = null
                infoSnackbar = "Agenda ${agenda.title} dihapus."
            },
        )
    }
}

/**
 * Small summary card: a muted label above a bold value in the given colour. The caller supplies
 * the width through modifier.
 */
@Composable
private fun TotalCard(label: String, value: String, color: Color, modifier: Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Text(value, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }
    }
}

/** One transaction: title, category, account, date, source badge and the signed amount. */
@Composable
fun TransactionCardItem(tx: TransactionItem, onEdit: () -> Unit) {
    // Red for expenses, emerald for income. Used for the icon bubble, at 12% alpha, and for the
    // amount text.
    val amountColor = if (tx.isExpense) ExpenseRed else PrimaryEmerald
    // The whole card and the edit icon both call onEdit, so either tap opens the same dialog.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onEdit),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).background(amountColor.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (tx.isExpense) Icons.AutoMirrored.Filled.TrendingDown else Icons.AutoMirrored.Filled.TrendingUp,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = amountColor,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    tx.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    "${tx.category} • ${tx.account}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Date and time are shown as stored, followed by the source badge text.
                Text(
                    "${tx.date} ${tx.time} • ${tx.sourceBadgeText}",
                    color = MaterialTheme.colorScheme.outline,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                )
                // Shown only when note is non-null. The edit dialog saves a blank note as null, so
                // notes saved there never show an empty line.
                tx.note?.let {
                    Text(it, color = MaterialTheme.colorScheme.outline, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // The sign comes from isExpense, not from the number. For example, an expense of
                // 15000 shows "- " before the formatted 15000.
                Text(
                    (if (tx.isExpense) "- " else "+ ") + AppDataRepository.formatRupiah(tx.amount),
                    color = amountColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
                // 28dp button with a 16dp icon. It calls the same onEdit as tapping the card.
                IconButton(onClick = onEdit, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.Edit, contentDescription = "Ubah Transaksi", modifier = Modifier.size(16.dp), tint = PrimaryEmerald)
                }
            }
        }
    }
}

/** One notification log: app, time, status, text, what the AI made of it, and the block action. */
@Composable
fun NotifHistoryCard(item: NotificationLogItem, isBlocked: Boolean, onBlock: () -> Unit) {
    // Any status other than the three listed, including an empty one, reads "Dilewati".
    val statusText = when (item.status) {
        "MENUNGGU" -> "Menunggu"
        "DIABAIKAN" -> "Diabaikan"
        "DISETUJUI" -> "Disetujui"
        else -> "Dilewati"
    }
    // DIABAIKAN and any unknown status share the neutral container colour; only waiting and
    // approved get their own colours.
    val statusColor = when (item.status) {
        "MENUNGGU" -> WarningContainer
        "DISETUJUI" -> SecondaryContainer
        else -> MaterialTheme.colorScheme.surfaceContainerHighest
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The package name and app name both go to AppIconImage. The icon is clipped to an
                // 8dp rounded square.
                AppIconImage(item.packageName, item.appName, Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)))
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.appName, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    Text(item.timestamp, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
                }
                Surface(shape = CircleShape, color = statusColor) {
                    Text(
                        statusText,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                    )
                }
            }
            // A blank title is skipped, while the body text is always shown, cut to three lines.
            if (item.title.isNotBlank()) {
                Text(item.title, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            }
            Text(item.text, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3, style = MaterialTheme.typography.bodySmall)
            // The kind and formatted amount appear only when the amount is above zero. A zero or
            // negative amount hides the line.
            if (item.amount > 0L) {
                Text(
                    "${item.kind} • ${AppDataRepository.formatRupiah(item.amount)}",
                    color = PrimaryEmerald,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The audit reason is shown only if it is not blank, at most two lines.
            if (item.auditReason.isNotBlank()) {
                Text(item.auditReason, color = MaterialTheme.colorScheme.outline, maxLines = 2, style = MaterialTheme.typography.labelSmall)
            }
            // A blocked app shows a badge in place of the button, so the card offers no second
            // block for the same app.
            if (isBlocked) {
                Surface(shape = CircleShape, color = MaterialTheme.colorScheme.errorContainer) {
                    Text(
                        "Aplikasi Diblokir",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = ExpenseRed,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            } else {
                // Calls onBlock and nothing else. Whether the card then shows as blocked depends
                // on the isBlocked value the caller passes in.
                TextButton(onClick = onBlock, contentPadding = PaddingValues(horizontal = 8.dp)) {
                    Icon(Icons.Filled.Block, contentDescription = null, modifier = Modifier.size(14.dp), tint = ExpenseRed)
                    Spacer(Modifier.width(4.dp))
                    Text("Blokir Aplikasi Ini", color = ExpenseRed, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/**
 * Edit form for one transaction. Drafts live here, and nothing reaches the repository until the
 * caller's onSave or onDelete runs.
 */
@Composable
private fun TransactionEditDialog(
    repository: AppDataRepository,
    tx: TransactionItem,
    onDismiss: () -> Unit,
    onSave: (title: String, amount: Long, isExpense: Boolean, account: String, category: String, note: String?) -> Unit,
    onDelete: () -> Unit,
) {
    // Drafts are keyed on tx.id. Opening another transaction resets them, while recompositions for
    // the same one keep the user's edits. A repository update to the same id does not refresh
    // them.
    var title by remember(tx.id) { mutableStateOf(tx.title) }
    // The amount is edited as text and parsed on each recomposition.
    var amountText by remember(tx.id) { mutableStateOf(tx.amount.toString()) }
    var isExpense by remember(tx.id) { mutableStateOf(tx.isExpense) }
    var account by remember(tx.id) { mutableStateOf(tx.account) }
    var category by remember(tx.id) { mutableStateOf(tx.category) }
    var note by remember(tx.id) { mutableStateOf(tx.note.orEmpty()) }
    // toLongOrNull yields null for empty text or a value beyond Long range, and both become 0,
    // which disables Save. For example, "" becomes 0, "15000" becomes 15000, and twenty 9s become
    // 0.
    val amount = amountText.toLongOrNull() ?: 0L
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Ubah Transaksi") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Two-option toggle. true is expense and false is income, and the selected
                    // option is tinted.
                    listOf(true to "Pengeluaran", false to "Pemasukan").forEach { (expenseOption, label) ->
                        val selected = isExpense == expenseOption
                        Surface(
                            onClick = { isExpense = expenseOption },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp),
                            color = if (selected) SecondaryContainer.copy(alpha = 0.5f) else MaterialTheme.colorScheme.surfaceContainerHigh,
                        ) {
                            Text(
                                label,
                                modifier = Modifier.padding(vertical = 8.dp),
                                color = if (selected) PrimaryEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Judul") }, singleLine = true)
                // Every non-digit is removed as the user types. For example, pasting "Rp 15.000"
                // leaves "15000", so the text can never be negative or fractional.
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { input -> amountText = input.filter { it.isDigit() } },
                    label = { Text("Jumlah") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                OutlinedTextField(value = category, onValueChange = { category = it }, label = { Text("Kategori") }, singleLine = true)
                // The account picker gets the current account and a setter that updates the draft.
                PilihRekening(repository, account, { account = it }, false)
                OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text("Catatan") })
            }
        },
        confirmButton = {
            Button(
                onClick = { onSave(title.trim(), amount, isExpense, account, category.trim(), note.trim().ifBlank { null }) },
                enabled = amount > 0L && title.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryEmerald),
            ) {
                Text("Simpan")
            }
        },
        dismissButton = {
            Row {
                // Delete calls onDelete straight away, with no further prompt.
                TextButton(onClick = onDelete) { Text("Hapus", color = ExpenseRed) }
                TextButton(onClick = onDismiss) { Text("Batal") }
            }
        },
        shape = RoundedCornerShape(24.dp),
    )
}

/**
 * Edit form for one agenda. Date and times are free text that is only trimmed, not parsed or
 * checked.
 */
@Composable
private fun AgendaEditDialog(
    agenda: AgendaItem,
    onDismiss: () -> Unit,
    onSave: (title: String, category: String, date: String, timeStart: String, timeEnd: String, location: String, notes: String?) -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on agenda.id, like the transaction drafts, so switching agendas resets every field.
    var title by remember(agenda.id) { mutableStateOf(agenda.title) }
    var category by remember(agenda.id) { mutableStateOf(agenda.category) }
    var date by remember(agenda.id) { mutableStateOf(agenda.date) }
    var timeStart by remember(agenda.id) { mutableStateOf(agenda.timeStart) }
    var timeEnd by remember(agenda.id) { mutableStateOf(agenda.timeEnd) }
    // A null location or link starts as empty text.
    var location by remember(agenda.id) { mutableStateOf(agenda.locationOrLink.orEmpty()) }
    var notes by remember(agenda.id) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Ubah Agenda") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Judul") }, singleLine = true)
                OutlinedTextField(value = category, onValueChange = { category = it }, label = { Text("Kategori") }, singleLine = true)
                OutlinedTextField(value = date, onValueChange = { date = it }, label = { Text("Tanggal") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = timeStart, onValueChange = { timeStart = it }, modifier = Modifier.weight(1f), label = { Text("Mulai") }, singleLine = true)
                    OutlinedTextField(value = timeEnd, onValueChange = { timeEnd = it }, modifier = Modifier.weight(1f), label = { Text("Selesai") }, singleLine = true)
                }
                OutlinedTextField(value = location, onValueChange = { location = it }, label = { Text("Lokasi / Tautan") }, singleLine = true)
                OutlinedTextField(value = notes, onValueChange = { notes = it }, label = { Text("Catatan") })
            }
        },
        confirmButton = {
            Button(
                onClick = { onSave(title.trim(), category.trim(), date.trim(), timeStart.trim(), timeEnd.trim(), location.trim(), notes.trim().ifBlank { null }) },
                enabled = title.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryEmerald),
            ) {
                Text("Simpan")
            }
        },
        dismissButton = {
            Row {
                // Delete calls onDelete straight away, like the transaction dialog.
                TextButton(onClick = onDelete) { Text("Hapus", color = ExpenseRed) }
                TextButton(onClick = onDismiss) { Text("Batal") }
            }
        },
        shape = RoundedCornerShape(24.dp),
    )
}
