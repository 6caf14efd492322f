/*
 * Pays the agenda's bill through the repository by id, then sets a snackbar message naming its
 * title.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.AppDataRepository
import com.example.model.AgendaItem

internal class PayBillAction(
    private val repository: AppDataRepository,
    private val agenda: AgendaItem,
    private val infoSnackbarState: MutableState<String?>,
) : () -> Unit {
    override fun invoke(): Unit {
        // If payBill throws, the confirmation message below is never set.
        repository.payBill(agenda.id)
        infoSnackbarState.value = "Tagihan ${agenda.title} berhasil dibayar & dicatat di Keuangan!"
    }
}
