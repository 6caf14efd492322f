/*
 * A no-argument action that puts this agenda item into the shared editing state when invoked.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.model.AgendaItem

internal class EditAgendaAction(
    private val agenda: AgendaItem,
    private val editingAgendaState: MutableState<AgendaItem?>
) : () -> Unit {
    override fun invoke() {
        editingAgendaState.value = agenda
    }
}
