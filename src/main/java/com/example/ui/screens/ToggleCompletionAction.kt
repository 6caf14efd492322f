/*
 * Toggles the agenda's completion through the repository by id, then sets a snackbar message
 * naming its title.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.AppDataRepository
import com.example.model.AgendaItem

internal class ToggleCompletionAction(
    private val repository: AppDataRepository,
    private val agenda: AgendaItem,
    private val infoSnackbarState: MutableState<String?>,
) : () -> Unit {
    override fun invoke(): Unit {
        // If this call throws, the snackbar message is left unchanged.
        repository.toggleAgendaCompletion(agenda.id)
        infoSnackbarState.value = "Status agenda ${agenda.title} diperbarui!"
    }
}
