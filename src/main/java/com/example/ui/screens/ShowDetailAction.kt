/*
 * Only writes a message with the agenda's title and its start and end times into the shared
 * snackbar state, with no repository call.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.model.AgendaItem

internal class ShowDetailAction(
    private val agenda: AgendaItem,
    private val infoSnackbarState: MutableState<String?>,
) : () -> Unit {
    override fun invoke(): Unit {
        infoSnackbarState.value = "Detail agenda: ${agenda.title} (${agenda.timeStart} - ${agenda.timeEnd})"
    }
}
