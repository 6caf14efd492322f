/*
 * Records a fixed sample receipt as a transaction after a 600 ms pause, then shows a confirmation
 * toast and closes the scanner.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.AppDataRepository
import com.example.model.TransactionSource
import kotlinx.coroutines.delay

suspend fun saveScannedReceipt(
    repository: AppDataRepository,
    onClose: () -> Unit,
    isShutterProcessing: MutableState<Boolean>,
    toastText: MutableState<String>,
    showToast: MutableState<Boolean>
) {
    delay(600)
    val akun = repository.akunUntukStruk("Tunai")
    repository.addTransaction(
        "Hero Mart Senayan",
        "4 Barang (Susu UHT, Roti, Kopi, Apel)",
        184500L,
        true,
        akun,
        "Belanja",
        TransactionSource.AI_SCAN,
        "AI Scan • Struk Foto"
    )
    // The shutter flag is cleared before the toast appears, and onClose runs only after the toast
    // has been hidden again 2000 ms later.
    isShutterProcessing.value = false
    toastText.value = "Struk berhasil dipindai & dikategorikan!"
    showToast.value = true
    delay(2000)
    showToast.value = false
    onClose()
}
