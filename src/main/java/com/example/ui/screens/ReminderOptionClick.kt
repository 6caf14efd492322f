/*
 * No-argument callback that writes its full reminder text into the shared reminder state of
 * AddAgendaScreen.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class ReminderOptionClick(
    private val fullOption: String,
    private val reminderState: MutableState<String>,
) : () -> Unit {
    override fun invoke() { reminderState.value = fullOption }
}
