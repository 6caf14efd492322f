/*
 * No-argument callback that passes its full reminder text and state to
 * AddAgendaScreenKt.setReminder, then returns ms3.a.
 */
package com.example.ui.screens

import unnamed.b51
import unnamed.d62
import unnamed.ms3

internal class ReminderOptionClick(
    private val fullOption: String,
    private val reminderState: d62,
) : b51 {
    override fun invoke(): Any { AddAgendaScreenKt.setReminder(reminderState, fullOption); return ms3.a }
}
