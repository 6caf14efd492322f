/*
 * Renders the agenda tab and the card for each agenda, turning the repository's agendas flow into
 * a scrolling list. AgendaScreen collects the list on each emission, derives the summary counts
 * from it, and passes the list, the repository and the snackbar message holder to
 * AgendaItemContent, which draws each row by index. Messages travel one way: any write to the
 * shared MutableState triggers the LaunchedEffect, which shows the snackbar and then resets the
 * state to null. AgendaDetailCard only reads its AgendaItem and reports taps through its
 * callbacks, leaving every change to the caller, while the private helpers draw its badges and
 * icon rows.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.AppDataRepository
import com.example.model.AgendaItem
import com.example.ui.theme.ErrorContainer
import com.example.ui.theme.ExpenseRed
import com.example.ui.theme.PrimaryContainer
import com.example.ui.theme.PrimaryEmerald
import com.example.ui.theme.SecondaryContainer
import com.example.ui.theme.WarningContainer

/**
 * Agenda tab: a summary, the entries for adding, scanning, voice and history, and every stored
 * agenda as an AgendaDetailCard. The card actions write their message into infoSnackbar, which is
 * shown in a snackbar and cleared once it is gone.
 */
@Composable
fun AgendaScreen(
    repository: AppDataRepository,
    onOpenAddAgenda: () -> Unit,
    onOpenScanner: () -> Unit,
    onOpenVoice: () -> Unit,
    onOpenHistory: () -> Unit,
) {
    // collectAsState re-reads agendas whenever the repository emits a new list, which recomposes
    // this screen and recomputes the counts below.
    val agendas by repository.agendas.collectAsState()
    // The state object itself is kept so it can be passed on, and the delegate on the next line
    // reads and writes the same value. It is remembered, so a pending message survives
    // recomposition.
    val infoSnackbarState = remember { mutableStateOf<String?>(null) }
    var infoSnackbar by infoSnackbarState
    // Remembered so the same host, and the snackbar it is showing, stays in place across
    // recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    // A new text cancels the snackbar still showing and shows the new one instead.
    LaunchedEffect(infoSnackbar) {
        // A null key means there is nothing to show, so the effect does nothing; it runs again
        // only when the key changes.
        infoSnackbar?.let { message ->
            snackbarHostState.showSnackbar(message)
            // showSnackbar suspends until the snackbar is dismissed or times out, so this line
            // runs afterwards. Resetting to null is needed because setting the same text twice in
            // a row would not change the key, and the second message would not show.
            infoSnackbar = null
        }
    }
    // Counts agendas that are not completed, whatever their bill state; for example, five agendas
    // with two completed gives 3.
    val openCount = agendas.count { !it.isCompleted }
    // A bill counts while unpaid even if it is marked completed; for example, bills A (paid), B
    // (unpaid, completed) and C (unpaid) give 2.
    val unpaidBills = agendas.count { it.isBill && !it.isBillPaid }
    // Receives the MutableState rather than its current value, so any message it sets reaches
    // infoSnackbar and the effect above. It is rebuilt on each recomposition from the latest
    // agendas list.
    val itemContent = AgendaItemContent(agendas, repository, infoSnackbarState)

    Box(modifier = Modifier.fillMaxSize()) {
        // The list and the snackbar host share this Box, with the host drawn over the list. The
        // 88dp bottom content padding lets the last card scroll above the bottom edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 12.dp, bottom = 88.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Ringkasan agenda
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = PrimaryContainer),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // Total counts every agenda, including completed ones and bills.
                        AgendaSummaryValue("Total Agenda", agendas.size.toString())
                        AgendaSummaryValue("Belum Selesai", openCount.toString())
                        AgendaSummaryValue("Tagihan Aktif", unpaidBills.toString())
                    }
                }
            }

            // Pintasan
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each tile gets weight 1, so the four tiles share the row width equally after
                    // the three 8dp gaps.
                    QuickEntryButton("Tambah", Icons.Filled.Add, onOpenAddAgenda, Modifier.weight(1f))
                    QuickEntryButton("Pindai", Icons.Filled.DocumentScanner, onOpenScanner, Modifier.weight(1f))
                    QuickEntryButton("Suara", Icons.Filled.Mic, onOpenVoice, Modifier.weight(1f))
                    QuickEntryButton("Riwayat", Icons.Filled.History, onOpenHistory, Modifier.weight(1f))
                }
            }

            item {
                Text(
                    "Daftar Agenda",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

            // The header above stays when the list is empty. With no agendas, the items call below
            // adds no rows, so this note is the only content under the header.
            if (agendas.isEmpty()) {
                item {
                    EmptyListNote("Belum ada agenda. Tambahkan agenda pertamamu.")
                }
            }

            // Rows are addressed by index into agendas. The key is each item's id cast to
            // AgendaItem, so every element must be an AgendaItem and ids must not repeat, because
            // a lazy list rejects duplicate keys. Stable keys keep a row's remembered state with
            // its agenda when the list order changes.
            items(
                agendas.size,
                key = ItemKeyLookup({ (it as AgendaItem).id }, agendas),
                contentType = ItemContentTypeLookup(NoContentTypeAgenda, agendas),
            ) { index ->
                with(itemContent) { Content(index) }
            }
        }
        // Placed after the LazyColumn, so it is drawn above the list at the bottom center.
        SnackbarHost(
            snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
        )
    }
}

/**
 * Stacks the number over its label in white, to sit on the summary card's colored background.
 */
@Composable
private fun AgendaSummaryValue(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(label, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.labelSmall)
    }
}

/** One shortcut tile with an icon over its label; shared by the Agenda and History tabs. */
@Composable
internal fun QuickEntryButton(label: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The whole tile is the click target. The icon has no content description because the label
    // beneath it already names the action.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = PrimaryEmerald)
            Spacer(Modifier.height(4.dp))
            Text(label, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Empty-state text at full width with 24dp above and below, in the muted outline color.
 */
@Composable
internal fun EmptyListNote(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * One agenda with its time, category, location, reminder, bill amount and paid state. The pay
 * button shows only for an unpaid bill, and the edit button only when onEdit is given.
 */
@Composable
fun AgendaDetailCard(
    agenda: AgendaItem,
    onPayBill: () -> Unit,
    onToggleComplete: () -> Unit,
    onNavigate: () -> Unit,
    onShowDetail: () -> Unit,
    onEdit: (() -> Unit)? = null,
) {
    // Completed agendas get the slightly darker low surface color, so they read as done next to
    // open ones.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (agenda.isCompleted) {
                MaterialTheme.colorScheme.surfaceContainerLow
            } else {
                MaterialTheme.colorScheme.surfaceContainerLowest
            },
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The category badge always shows. The urgent, completed and source badges
                    // follow in that order, and each appears only when its flag is set or
                    // sourceBadge is non-null.
                    AgendaBadge(agenda.category, SecondaryContainer.copy(alpha = 0.5f), PrimaryEmerald)
                    if (agenda.isUrgent) AgendaBadge("Penting", ErrorContainer, ExpenseRed)
                    if (agenda.isCompleted) AgendaBadge("Selesai", MaterialTheme.colorScheme.surfaceContainerHigh, PrimaryEmerald)
                    agenda.sourceBadge?.let {
                        AgendaBadge(it, MaterialTheme.colorScheme.surfaceContainerHigh, MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                if (onEdit != null) {
                    IconButton(onClick = onEdit, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Filled.Edit, contentDescription = "Ubah Agenda", modifier = Modifier.size(18.dp), tint = PrimaryEmerald)
                    }
                }
            }
            // Completed agendas keep their title, but it is struck through.
            Text(
                agenda.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                textDecoration = if (agenda.isCompleted) TextDecoration.LineThrough else null,
                style = MaterialTheme.typography.titleMedium,
            )
            // Date and time always show and are joined as given, so an empty field appears as
            // empty text around the separators.
            AgendaInfoRow(Icons.Filled.Schedule, "${agenda.date} • ${agenda.timeStart} - ${agenda.timeEnd}")
            // Shown only when locationOrLink is non-null. isOnline picks the video icon, otherwise
            // the place icon; the text is the same either way.
            agenda.locationOrLink?.let { AgendaInfoRow(if (agenda.isOnline) Icons.Filled.Videocam else Icons.Filled.Place, it) }
            agenda.participants?.let { AgendaInfoRow(Icons.Filled.Group, it) }
            agenda.recurrence?.let { AgendaInfoRow(Icons.Filled.Repeat, it) }
            // The reminder row has no null check and always shows.
            AgendaInfoRow(Icons.Filled.Notifications, agenda.reminderNote)

            // The bill panel uses the warning color until the bill is paid, then switches to a
            // faint secondary color with the "Lunas" label.
            if (agenda.isBill) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = if (agenda.isBillPaid) SecondaryContainer.copy(alpha = 0.35f) else WarningContainer,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column {
                            Text("Tagihan", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            // A bill without an amount shows "-" instead of a formatted value.
                            Text(
                                agenda.billAmount?.let { AppDataRepository.formatRupiah(it) } ?: "-",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            agenda.billIdCustomer?.let {
                                Text("ID Pelanggan: $it", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        Text(
                            if (agenda.isBillPaid) "Lunas" else "Belum Dibayar",
                            color = if (agenda.isBillPaid) PrimaryEmerald else ExpenseRed,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (agenda.isBill && !agenda.isBillPaid) {
                    Button(
                        onClick = onPayBill,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryEmerald),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    ) {
                        Text("Bayar Tagihan", style = MaterialTheme.typography.labelMedium)
                    }
                }
                // The same button works in both directions. Its icon and label flip with
                // isCompleted, and the caller's onToggleComplete decides the new state.
                OutlinedButton(
                    onClick = onToggleComplete,
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Icon(
                        if (agenda.isCompleted) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = PrimaryEmerald,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(if (agenda.isCompleted) "Batal Selesai" else "Tandai Selesai", style = MaterialTheme.typography.labelMedium)
                }
                // Taking the remaining width pushes the navigate and detail buttons to the right
                // end, whether or not the pay button is present.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onNavigate, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Filled.Directions, contentDescription = "Navigasi", tint = PrimaryEmerald)
                }
                IconButton(onClick = onShowDetail, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Filled.Info, contentDescription = "Detail", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * Pill-shaped label. Callers pass both colors, so each badge kind keeps its own contrast pair.
 */
@Composable
private fun AgendaBadge(text: String, container: Color, content: Color) {
    Surface(shape = CircleShape, color = container) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = content,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
        )
    }
}

/**
 * One icon-and-text line of the card. The icon has no content description because the text carries
 * the information.
 */
@Composable
private fun AgendaInfoRow(icon: ImageVector, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.outline)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
