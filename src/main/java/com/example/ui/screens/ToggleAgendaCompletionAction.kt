/*
 * A no-argument action that toggles the agenda's completion by id in the repository, then posts an
 * update message to the snackbar state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.AppDataRepository
import com.example.model.AgendaItem

internal class ToggleAgendaCompletionAction(
    private val repository: AppDataRepository,
    private val agenda: AgendaItem,
    private val infoSnackbarState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        repository.toggleAgendaCompletion(agenda.id)
        infoSnackbarState.value = "Status agenda ${agenda.title} diperbarui!"
    }
}
