/*
 * A no-argument action that pays the agenda's bill by id through the repository, then sets a
 * success message in the snackbar state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.AppDataRepository
import com.example.model.AgendaItem

internal class HistoryPayBillAction(
    private val repository: AppDataRepository,
    private val agenda: AgendaItem,
    private val infoSnackbarState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        repository.payBill(agenda.id)
        // The message uses the title captured when this action was built.
        infoSnackbarState.value = "Tagihan ${agenda.title} berhasil dibayar & dicatat di Keuangan!"
    }
}
