/*
 * Builds an ImageCapture callback that sends camera results into the scan flow. A successful
 * capture passes the ImageProxy and all the shared UI state to processScannedImage. A failed
 * capture launches saveScannedReceipt in the given scope. Both paths write to the same
 * MutableState holders, so the Compose screen sees their updates.
 */
package com.example.ui.screens

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import com.example.data.AppDataRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun ScanCaptureCallback(
    isShutterProcessing: MutableState<Boolean>,
    aiLogs: MutableState<List<String>>,
    coroutineScope: CoroutineScope,
    agendaMode: Boolean,
    repository: AppDataRepository,
    onClose: () -> Unit,
    showToast: MutableState<Boolean>,
    toastText: MutableState<String>
) = object : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(imageProxy: ImageProxy) {
        processScannedImage(
            isShutterProcessing = isShutterProcessing,
            aiLogs = aiLogs,
            coroutineScope = coroutineScope,
            agendaMode = agendaMode,
            repository = repository,
            onClose = onClose,
            showToast = showToast,
            toastText = toastText,
            imageProxy = imageProxy
        )
    }
    // A failed capture still records the sample receipt before closing.
    override fun onError(exception: ImageCaptureException) {
        // onError is not a suspend function, so the save runs as a coroutine in coroutineScope.
        coroutineScope.launch {
            saveScannedReceipt(repository, onClose, isShutterProcessing, toastText, showToast)
        }
    }
}
