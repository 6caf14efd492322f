/*
 * No-argument callback that passes its full reminder text and state to
 * the reminder write of AddAgendaScreen: reminderState.value = fullOption.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class ReminderOptionClick(
    private val fullOption: String,
    private val reminderState: MutableState<String>,
) : () -> Unit {
    override fun invoke() { reminderState.value = fullOption }
}
