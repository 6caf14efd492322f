/*
 * Runs one voice-to-transaction session inside a floating bar, driven by three pieces of Compose
 * state. heardText holds the prompt, partial words or an error, isListening marks an active
 * recognizer, and isProcessing marks the AI parse. The recognizer's callbacks write this state and
 * the bar's layout reads it. Listening starts on first composition once the mic permission is
 * held, the final text is parsed and saved through the repository, and the recognizer's cleanup is
 * tied to the bar leaving composition.
 */
package com.example.ui.components

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.data.AppDataRepository
import com.example.data.VoiceRecognitionManager
import com.example.data.ai.GeminiApiService
import com.example.model.TransactionSource
import com.example.ui.screens.VoiceManagerDisposable
import com.example.ui.theme.PrimaryContainer
import com.example.ui.theme.PrimaryEmerald
import kotlinx.coroutines.launch

/**
 * Bilah asisten suara mengambang: mendengar ucapan (id-ID), menampilkan kata yang terdengar,
 * lalu AI mengurai teks akhirnya menjadi satu transaksi AI_VOICE. Hasilnya dilaporkan lewat
 * onShowMessage dan bilah ditutup; pengenal suara dihancurkan saat bilah keluar dari layar.
 */
@Composable
fun FloatingVoiceAssistantBar(
    repository: AppDataRepository,
    onDismiss: () -> Unit,
    onShowMessage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Coroutines launched in this scope are cancelled when the bar leaves composition.
    val coroutineScope = rememberCoroutineScope()
    var heardText by remember { mutableStateOf("Silakan bicara...") }
    var isListening by remember { mutableStateOf(false) }
    var isProcessing by remember { mutableStateOf(false) }

    // Remembered without keys, so one manager serves the bar for its whole time on screen, and its
    // callbacks keep writing to the same state holders across recompositions.
    val voiceManager = remember {
        VoiceRecognitionManager(
            context = context,
            onPartialText = { heardText = it },
            onFinalText = { text ->
                heardText = text
                isListening = false
                isProcessing = true
                coroutineScope.launch {
                    // While this suspend call runs, isListening is false and isProcessing is true,
                    // so the mic button does nothing until the parse ends.
                    val parsed = GeminiApiService.getInstance().parseVoiceText(text)
                    isProcessing = false
                    // Tanpa nominal tidak ada yang dicatat; bilah tetap terbuka untuk mencoba lagi.
                    if (parsed == null || parsed.amount <= 0L) {
                        heardText = "Nominal tidak terdengar. Coba ucapkan lagi, mis. \"beli kopi 25 ribu\"."
                        return@launch
                    }
                    // The full recognized text is passed along with the parsed merchant, amount,
                    // direction, account and category, tagged as an AI_VOICE entry.
                    repository.addTransaction(
                        parsed.merchant,
                        text,
                        parsed.amount,
                        parsed.isExpense,
                        parsed.account,
                        parsed.category,
                        TransactionSource.AI_VOICE,
                        "AI Voice • ${parsed.sourceName}"
                    )
                    // For example, an expense of 25000 at merchant "Kopi" reads "Pengeluaran" +
                    // the formatRupiah value + " (Kopi) tercatat dari suara!".
                    onShowMessage(
                        (if (parsed.isExpense) "Pengeluaran" else "Pemasukan") +
                            " ${AppDataRepository.formatRupiah(parsed.amount)} (${parsed.merchant}) tercatat dari suara!"
                    )
                    // The bar closes only after a successful save; a parse with no amount leaves
                    // it open showing the hint.
                    onDismiss()
                }
            },
            onErrorText = {
                heardText = it
                isListening = false
            }
        )
    }

    // The launcher is registered during composition, as the Activity Result API requires. A
    // refusal leaves isListening false and only changes the text line.
    val micPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            isListening = true
            voiceManager.start()
        } else {
            heardText = "Izin mikrofon ditolak. Aktifkan di Pengaturan untuk input suara."
        }
    }

    // Mulai mendengar begitu bilah muncul (minta izin mikrofon dulu bila belum ada).
    LaunchedEffect(Unit) {
        // With the permission already held, listening starts without a dialog; otherwise it waits
        // for the launcher's result.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            isListening = true
            voiceManager.start()
        } else {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Keyed on the remembered manager, so this effect is set up once and disposed when the bar
    // leaves composition; VoiceManagerDisposable supplies the effect's dispose result.
    DisposableEffect(voiceManager) {
        VoiceManagerDisposable(voiceManager)
    }

    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(28.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        shadowElevation = 8.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The circle is filled with PrimaryEmerald only while listening, and the spinner
            // replaces the mic icon while processing.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(if (isListening) PrimaryEmerald else PrimaryContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (isProcessing) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Filled.Mic, contentDescription = null, tint = Color.White)
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                // isProcessing is checked first; onFinalText clears isListening in the same step
                // that sets isProcessing.
                Text(
                    when {
                        isProcessing -> "AI sedang mencatat..."
                        isListening -> "Mendengarkan ucapan..."
                        else -> "Asisten Suara AI"
                    },
                    color = PrimaryEmerald,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Partial results overwrite this line as they arrive, cut to two lines with an
                // ellipsis.
                Text(
                    heardText,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Berhenti saat mendengar; saat diam, ketuk untuk mendengar lagi.
            IconButton(
                onClick = {
                    if (isListening) {
                        // isListening is left true here and is cleared only when onFinalText or
                        // onErrorText fires.
                        voiceManager.stop()
                    } else if (!isProcessing) {
                        // Resetting the prompt hides an old error or result while new words come
                        // in.
                        heardText = "Silakan bicara..."
                        isListening = true
                        voiceManager.start()
                    }
                },
            ) {
                Icon(
                    if (isListening) Icons.Filled.Stop else Icons.Filled.Mic,
                    contentDescription = if (isListening) "Berhenti" else "Bicara lagi",
                    tint = PrimaryEmerald,
                )
            }
            // This calls onDismiss directly, even during a parse; whether the bar then leaves the
            // screen is up to the caller.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = "Tutup", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
