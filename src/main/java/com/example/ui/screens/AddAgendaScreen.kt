package com.example.ui.screens

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.AppDataRepository
import com.example.ui.components.FormModalTopBar
import com.example.ui.theme.ExpenseRed
import com.example.ui.theme.PrimaryEmerald
import com.example.ui.theme.SecondaryContainer
import com.example.ui.theme.WarningContainer

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private val agendaCategories = listOf("Rapat", "Acara", "Tugas", "Pengingat", "Lainnya")
private val reminderOptions = listOf("15 Mnt", "30 Mnt", "1 Jam", "2 Jam", "H-1 (1 Hari)", "H-3 (3 Hari)")
private const val NO_RECURRENCE = "Tidak Berulang"
private val recurrenceOptions = listOf(NO_RECURRENCE, "Harian", "Mingguan", "Bulanan")

/**
 * Form for one new agenda. The slot is checked against the stored agendas while it is typed, and
 * a clash shows the suggested free slot. Saving needs a title; it stores the agenda (which also
 * sets its reminder alarm) and closes the screen.
 */
@Composable
fun AddAgendaScreen(
    repository: AppDataRepository,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val agendas by repository.agendas.collectAsState()
    val dateFormat = remember { SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")) }
    var title by remember { mutableStateOf("") }
    var titleError by remember { mutableStateOf<String?>(null) }
    var category by remember { mutableStateOf(agendaCategories.first()) }
    var date by remember { mutableStateOf(dateFormat.format(Date())) }
    var timeStart by remember { mutableStateOf("09:00") }
    var timeEnd by remember { mutableStateOf("10:00") }
    var location by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var recurrence by remember { mutableStateOf(NO_RECURRENCE) }
    // The chips write the full reminder text into this state; the short label is only shown.
    val reminderState = remember { mutableStateOf("15 Menit Sebelum") }
    val reminder by reminderState
    val reminderItem = ReminderOptionItem(reminderOptions, reminderState)
    var showDatePicker by remember { mutableStateOf(false) }
    // Checked again whenever the slot or the stored agendas change.
    val konflik = remember(date, timeStart, timeEnd, agendas) {
        repository.cekBentrokAgenda(date, timeStart, timeEnd)
    }

    Scaffold(
        topBar = {
            FormModalTopBar("Tambah Agenda", onBack)
        },
        bottomBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
                shadowElevation = 8.dp,
            ) {
                Box(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
                    Button(
                        onClick = {
                            if (title.isBlank()) {
                                titleError = "Judul agenda wajib diisi"
                            } else {
                                repository.addAgendaItem(
                                    title = title.trim(),
                                    category = category,
                                    date = date.trim(),
                                    timeStart = timeStart.trim(),
                                    timeEnd = timeEnd.trim(),
                                    location = location.trim().ifBlank { null },
                                    reminder = reminder,
                                    recurrence = recurrence.takeIf { it != NO_RECURRENCE },
                                    notes = notes.trim().ifBlank { null },
                                )
                                onBack()
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryEmerald),
                    ) {
                        Text("Simpan Agenda")
                    }
                }
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                OutlinedTextField(
                    value = title,
                    onValueChange = {
                        title = it
                        titleError = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Judul Agenda") },
                    isError = titleError != null,
                    supportingText = titleError?.let { { Text(it, color = ExpenseRed) } },
                    singleLine = true,
                )
            }

            item {
                Column {
                    FormSectionTitle("Kategori")
                    OptionChipRow(agendaCategories, category) { category = it }
                }
            }

            item {
                OutlinedTextField(
                    value = date,
                    onValueChange = { date = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Tanggal") },
                    trailingIcon = {
                        IconButton(onClick = { showDatePicker = true }) {
                            Icon(Icons.Filled.CalendarToday, contentDescription = "Pilih Tanggal", tint = PrimaryEmerald)
                        }
                    },
                    singleLine = true,
                )
                if (showDatePicker) {
                    val now = Calendar.getInstance()
                    val dateSetListener = remember {
                        DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                            val picked = Calendar.getInstance()
                            picked.set(year, month, dayOfMonth)
                            date = dateFormat.format(picked.time)
                            showDatePicker = false
                        }
                    }
                    val dialog = DatePickerDialog(
                        context,
                        dateSetListener,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH),
                    )
                    dialog.setOnDismissListener(remember { DialogInterface.OnDismissListener { showDatePicker = false } })
                    dialog.show()
                }
            }

            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = timeStart,
                        onValueChange = { timeStart = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Mulai") },
                        placeholder = { Text("09:00") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = timeEnd,
                        onValueChange = { timeEnd = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Selesai") },
                        placeholder = { Text("10:00") },
                        singleLine = true,
                    )
                }
            }

            // Peringatan bentrok jadwal
            konflik?.let { clash ->
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = WarningContainer),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(20.dp), tint = ExpenseRed)
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "Jadwal bentrok dengan \"${clash.bentrokDengan}\"",
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                                Text(
                                    "Saran slot kosong: ${clash.saranMulai} - ${clash.saranSelesai}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            TextButton(
                                onClick = {
                                    timeStart = clash.saranMulai
                                    timeEnd = clash.saranSelesai
                                },
                            ) {
                                Text("Pakai Saran", color = PrimaryEmerald, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            item {
                OutlinedTextField(
                    value = location,
                    onValueChange = { location = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Lokasi / Tautan") },
                    singleLine = true,
                )
            }

            item {
                Column {
                    FormSectionTitle("Pengingat")
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(
                            reminderOptions.size,
                            contentType = ItemContentTypeLookup(NoContentTypeReminder, reminderOptions),
                        ) { index ->
                            reminderItem(this, index)
                        }
                    }
                    Text(
                        reminder,
                        modifier = Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            item {
                Column {
                    FormSectionTitle("Pengulangan")
                    OptionChipRow(recurrenceOptions, recurrence) { recurrence = it }
                }
            }

            item {
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Catatan") },
                    minLines = 2,
                )
            }
        }
    }
}

@Composable
private fun FormSectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
private fun OptionChipRow(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach { option ->
            val isSelected = option == selected
            Surface(
                onClick = { onSelect(option) },
                shape = CircleShape,
                color = if (isSelected) SecondaryContainer.copy(alpha = 0.5f) else MaterialTheme.colorScheme.surfaceContainer,
            ) {
                Text(
                    option,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (isSelected) PrimaryEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
