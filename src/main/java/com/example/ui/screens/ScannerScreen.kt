/*
 * Shows a camera scanner screen that turns a photo of a receipt or an event into a saved record.
 * ScannerScreen asks for camera permission and binds the back camera's preview and ImageCapture to
 * the screen lifecycle. It offers two inputs: the shutter, whose capture goes to
 * ScanCaptureCallback, and a gallery picker, whose Uri goes to ReceiptScan. processScannedImage
 * handles a captured ImageProxy. In agenda mode it sends the JPEG bytes to GeminiApiService and
 * adds an agenda item; otherwise it runs on-device ML Kit text recognition, sends the text for
 * parsing and adds an AI_SCAN transaction. Both paths share one set of MutableState holders for
 * the busy flag, log lines and toast, and on success they show the toast for two seconds before
 * closing the screen.
 */
package com.example.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.data.AppDataRepository
import com.example.data.ReceiptScan
import com.example.data.ai.GeminiApiService
import com.example.model.TransactionSource
import com.example.ui.components.FormModalTopBar
import com.example.ui.theme.PrimaryEmerald
import com.example.ui.theme.PrimaryFixed
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pemindai kamera. Mode struk: foto → OCR di perangkat → AI → transaksi AI_SCAN.
 * Mode agenda (agendaMode = true, dipakai tab Agenda): foto → AI → agenda baru.
 * Tombol Galeri mengirim gambar pilihan ke ReceiptScan (struk masuk Tinjau AI).
 */
@Composable
fun ScannerScreen(
    repository: AppDataRepository,
    isScanner: Boolean,
    agendaMode: Boolean = false,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // This scope belongs to the composition, so scan coroutines launched from it are cancelled
    // when the screen leaves composition, and the delayed close then does not run.
    val coroutineScope = rememberCoroutineScope()
    // These stay MutableState objects because ScanCaptureCallback and processScannedImage write
    // them outside composition.
    val isShutterProcessing = remember { mutableStateOf(false) }
    // These are the progress lines for the log card. Each scan replaces the list with a fresh one
    // and then appends to it.
    val aiLogs = remember { mutableStateOf(listOf<String>()) }
    // showToast drives the overlay Surface at the top of the Box. Both paths set toastText before
    // turning showToast on, so the overlay shows the current message.
    val showToast = remember { mutableStateOf(false) }
    val toastText = remember { mutableStateOf("") }
    // Seeded from the current grant so a user who already allowed the camera is not prompted
    // again. The DisposableEffect below is keyed on this value, so a later grant starts the
    // camera.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Remembered so that the AndroidView, the Preview surface provider and the shutter all use the
    // same PreviewView and ImageCapture instances across recompositions.
    val previewView = remember { PreviewView(context) }
    val imageCapture = remember { ImageCapture.Builder().build() }

    // On denial the preview is replaced by a text hint, and a log line points to the gallery,
    // which does not need camera permission.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasCameraPermission = granted
        if (!granted) aiLogs.value = aiLogs.value + "Izin kamera ditolak. Pilih gambar dari Galeri."
    }
    // Keyed on Unit, so the permission request fires once when the screen first enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // Kamera belakang: pratinjau + pengambil foto, terikat ke siklus hidup layar. Tanpa kamera
    // layar tetap terbuka; rana lalu berakhir di jalur error ScanCaptureCallback.
    DisposableEffect(hasCameraPermission) {
        // onDispose reads this variable. It stays null until the listener below runs on the main
        // executor, so disposing before then unbinds nothing.
        var cameraProvider: ProcessCameraProvider? = null
        if (hasCameraPermission) {
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({
                try {
                    val provider = providerFuture.get()
                    cameraProvider = provider
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(previewView.surfaceProvider)
                    // Clears any use cases already bound to the provider, then binds the preview
                    // and imageCapture together to the screen's lifecycle owner.
                    provider.unbindAll()
                    provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
                } catch (e: Exception) {
                    // A failure to get the provider or to bind is only logged. The busy flag is
                    // not touched, so the shutter stays enabled.
                    aiLogs.value = aiLogs.value + "Kamera tidak tersedia: ${e.message}"
                }
            }, ContextCompat.getMainExecutor(context))
        }
        onDispose {
            cameraProvider?.unbindAll()
        }
    }

    // Ignored when the picker is cancelled (null Uri) or a scan is already running. The busy flag
    // is set before the launch, which disables both the shutter and the gallery button for the
    // whole scan.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && !isShutterProcessing.value) {
            isShutterProcessing.value = true
            aiLogs.value = listOf("Gambar dipilih dari galeri.", "AI membaca gambar...")
            coroutineScope.launch {
                // Both ReceiptScan calls return a Boolean. In agenda mode the image becomes an
                // agenda item; otherwise it goes to the review queue, as the log line says.
                val berhasil = if (agendaMode) {
                    ReceiptScan.scanAgenda(context, uri, repository)
                } else {
                    ReceiptScan.scanToPending(context, uri, repository)
                }
                // Cleared before the result branch, so the buttons are enabled again even while
                // the success toast counts down.
                isShutterProcessing.value = false
                if (berhasil) {
                    aiLogs.value = aiLogs.value + if (agendaMode) "Agenda ditambahkan." else "Masuk antrean Tinjau AI."
                    toastText.value = if (agendaMode) {
                        "Agenda berhasil dibaca & ditambahkan!"
                    } else {
                        "Struk masuk ke Tinjau & Konfirmasi. Periksa lalu Setujui."
                    }
                    showToast.value = true
                    // The toast stays up for 2000 ms, then the screen closes through onBack.
                    delay(2000)
                    showToast.value = false
                    onBack()
                } else {
                    // Shows lastError from the shared GeminiApiService instance when it is not
                    // blank; a blank value falls back to a generic message.
                    aiLogs.value = aiLogs.value + "Gagal: ${GeminiApiService.getInstance().lastError.ifBlank { "gambar tidak terbaca" }}"
                    toastText.value = "Gagal membaca gambar. Pastikan nominal & tanggal terlihat jelas."
                    showToast.value = true
                    // On failure the screen stays open so the user can pick another image or use
                    // the shutter.
                    hideToastAfterDelay(showToast)
                }
            }
        }
    }

    Scaffold(
        topBar = {
            FormModalTopBar(if (agendaMode) "Pindai Agenda" else "Pindai Struk", onBack)
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Pratinjau kamera dengan bingkai bidik
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    // The camera preview is only attached with permission. The aiming frame and
                    // spinner below are drawn in both cases.
                    if (hasCameraPermission) {
                        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
                    } else {
                        Text(
                            "Izin kamera belum diberikan",
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The aiming frame covers 80% of the preview box's width and height and is
                    // centred by the box's contentAlignment.
                    Box(
                        modifier = Modifier
                            .fillMaxSize(0.8f)
                            .border(2.dp, PrimaryFixed, RoundedCornerShape(16.dp)),
                    )
                    if (isShutterProcessing.value) {
                        CircularProgressIndicator(color = PrimaryFixed)
                    }
                }

                Text(
                    if (agendaMode) {
                        "Arahkan kamera ke undangan, tiket, atau jadwal acara"
                    } else {
                        "Arahkan kamera ke struk belanja atau bukti transfer"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )

                // Langkah-langkah AI
                if (aiLogs.value.isNotEmpty()) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest),
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                "Log Proses AI",
                                color = PrimaryEmerald,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // Only the last five lines are listed. With seven entries, entries
                            // three to seven appear.
                            aiLogs.value.takeLast(5).forEach { log ->
                                Text(
                                    "• $log",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedButton(
                        onClick = { galleryLauncher.launch("image/*") },
                        enabled = !isShutterProcessing.value,
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Icon(Icons.Filled.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("Galeri")
                    }
                    // Rana: ambil foto ke memori, lalu ScanCaptureCallback meneruskannya.
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(if (isShutterProcessing.value) MaterialTheme.colorScheme.outline else PrimaryEmerald)
                            .clickable(enabled = !isShutterProcessing.value) {
                                // The busy flag is set and the log is reset before takePicture, so
                                // the shutter is disabled at the next recomposition while this
                                // capture is in flight.
                                isShutterProcessing.value = true
                                aiLogs.value = listOf("Mengambil foto...")
                                // The result is delivered on the main executor to
                                // ScanCaptureCallback, which receives the same state holders,
                                // scope, mode and onBack that the gallery path uses.
                                imageCapture.takePicture(
                                    ContextCompat.getMainExecutor(context),
                                    ScanCaptureCallback(
                                        isShutterProcessing,
                                        aiLogs,
                                        coroutineScope,
                                        agendaMode,
                                        repository,
                                        onBack,
                                        showToast,
                                        toastText
                                    )
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.CameraAlt,
                            contentDescription = "Ambil Foto",
                            tint = Color.White,
                            modifier = Modifier.size(32.dp),
                        )
                    }
                    // Gives the row a right-hand item, so SpaceBetween places the shutter between
                    // the gallery button and this spacer.
                    Spacer(modifier = Modifier.width(96.dp).height(1.dp))
                }
            }

            // Declared after the Column inside the Box, so the toast is drawn above the camera
            // content.
            if (showToast.value) {
                Surface(
                    modifier = Modifier.align(Alignment.TopCenter).padding(16.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.inverseSurface,
                    shadowElevation = 6.dp,
                ) {
                    Text(
                        toastText.value,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        color = MaterialTheme.colorScheme.inverseOnSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Foto dari rana. Struk: teks dibaca ML Kit di perangkat, diurai AI, lalu dicatat sebagai
 * transaksi AI_SCAN. Mode agenda: foto langsung dibaca AI menjadi agenda (tanggal atau jam wajib
 * ada). Berhasil → toast lalu layar ditutup; gagal → layar tetap terbuka. imageProxy selalu
 * ditutup di sini.
 */
fun processScannedImage(
    isShutterProcessing: MutableState<Boolean>,
    aiLogs: MutableState<List<String>>,
    coroutineScope: CoroutineScope,
    agendaMode: Boolean,
    repository: AppDataRepository,
    onClose: () -> Unit,
    showToast: MutableState<Boolean>,
    toastText: MutableState<String>,
    imageProxy: ImageProxy
) {
    // The try expression yields a summary string on success and null on any failure, including
    // exceptions. A single branch after it then decides the toast and whether to close.
    coroutineScope.launch {
        val ringkasan: String? = try {
            // The captured frame's dimensions are logged first, before either mode's processing.
            aiLogs.value = aiLogs.value + "Foto diambil (${imageProxy.width}x${imageProxy.height})."
            if (agendaMode) {
                // Foto dari ImageCapture berformat JPEG: bidang pertama berisi berkas JPEG utuh.
                val buffer = imageProxy.planes[0].buffer
                // Copies remaining() bytes out of the plane buffer. The buffer belongs to the
                // proxy, which is closed in finally.
                val jpeg = ByteArray(buffer.remaining()).also { buffer.get(it) }
                aiLogs.value = aiLogs.value + "AI membaca jadwal dari foto..."
                // NO_WRAP gives a single-line Base64 string with no newline characters. It is sent
                // with the image/jpeg MIME type.
                val agenda = GeminiApiService.getInstance()
                    .parseAgendaImage(Base64.encodeToString(jpeg, Base64.NO_WRAP), "image/jpeg")
                // An agenda needs a date or a start time; both blank counts as failure. For
                // example, a blank date with timeStart "19:00" passes and is saved for today at
                // 19:00.
                if (agenda == null || (agenda.date.isBlank() && agenda.timeStart.isBlank())) {
                    null
                } else {
                    // Tanpa tanggal → hari ini; tanpa jam → 08:00.
                    val tanggal = agenda.date.ifBlank {
                        // Today's date is formatted with the pattern yyyy-MM-dd under an
                        // Indonesian locale.
                        SimpleDateFormat("yyyy-MM-dd", Locale("id", "ID")).format(Date())
                    }
                    // A blank location or note is stored as null rather than an empty string.
                    // timeEnd is passed unchanged, even when blank.
                    repository.addAgendaItem(
                        title = agenda.title,
                        category = agenda.category,
                        date = tanggal,
                        timeStart = agenda.timeStart.ifBlank { "08:00" },
                        timeEnd = agenda.timeEnd,
                        location = agenda.location.ifBlank { null },
                        notes = agenda.note.ifBlank { null }
                    )
                    "Agenda \"${agenda.title}\" ditambahkan untuk $tanggal."
                }
            } else {
                aiLogs.value = aiLogs.value + "Membaca teks struk di perangkat (OCR)..."
                // toBitmap converts the frame to a Bitmap. Passing rotationDegrees lets ML Kit
                // read the text upright when the photo was taken sideways.
                val image = InputImage.fromBitmap(imageProxy.toBitmap(), imageProxy.imageInfo.rotationDegrees)
                val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                // Bridges the ML Kit Task into the coroutine. The coroutine suspends until cont is
                // resumed, and both the success and the failure listener are given cont.
                val teks = suspendCancellableCoroutine<String> { cont ->
                    recognizer.process(image)
                        .addOnSuccessListener(OnSuccessAdapter(OcrResultHandler(cont)))
                        .addOnFailureListener(OcrFailureHandler(cont))
                }
                // An image with no recognised text ends as a failure without calling the AI.
                if (teks.isBlank()) {
                    null
                } else {
                    aiLogs.value = aiLogs.value + "Teks terbaca (${teks.length} karakter). AI mengurai struk..."
                    val data = GeminiApiService.getInstance().parseReceiptText(teks)
                    // A null parse or an amount of zero or less is treated as unreadable, so no
                    // zero-value transaction is recorded.
                    if (data == null || data.amount <= 0L) {
                        null
                    } else {
                        // The second argument shows the item count; for example, itemCount 3 gives
                        // "3 Barang". The account is chosen by repository.akunUntukStruk from the
                        // parsed payment method.
                        repository.addTransaction(
                            data.title,
                            "${data.itemCount} Barang",
                            data.amount,
                            data.isExpense,
                            repository.akunUntukStruk(data.paymentMethod),
                            data.category,
                            TransactionSource.AI_SCAN,
                            "AI Scan • Struk Foto"
                        )
                        "${data.title}: ${AppDataRepository.formatRupiah(data.amount)} (${data.category})."
                    }
                }
            }
        } catch (e: Exception) {
            // The exception message is logged and the result becomes null, which takes the failure
            // branch below.
            aiLogs.value = aiLogs.value + "Error: ${e.message}"
            null
        } finally {
            // Also runs when the coroutine is cancelled during OCR or the AI call, so the capture
            // buffer is released on that path as well.
            imageProxy.close()
        }
        // Cleared after the proxy is closed but before the toast delay, so the shutter can be used
        // again while the success toast shows.
        isShutterProcessing.value = false
        if (ringkasan != null) {
            aiLogs.value = aiLogs.value + ringkasan
            toastText.value = if (agendaMode) "Agenda berhasil dipindai & ditambahkan!" else "Struk berhasil dipindai & dikategorikan!"
            showToast.value = true
            // The toast stays up for 2000 ms, then onClose closes the screen.
            delay(2000)
            showToast.value = false
            onClose()
        } else {
            // The log names a schedule or a receipt depending on the mode. The screen stays open
            // so the user can take the photo again.
            aiLogs.value = aiLogs.value + "Gagal membaca ${if (agendaMode) "jadwal" else "struk"}. Coba foto ulang."
            toastText.value = "Gagal membaca gambar. Pastikan tulisan terlihat jelas."
            showToast.value = true
            hideToastAfterDelay(showToast)
        }
    }
}
