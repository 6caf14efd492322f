/*
 * A no-argument action that writes a detail message with the agenda title into the snackbar state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.model.AgendaItem

internal class ShowAgendaDetailAction(
    private val agenda: AgendaItem,
    private val infoSnackbarState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        infoSnackbarState.value = "Detail agenda: ${agenda.title}"
    }
}
