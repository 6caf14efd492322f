package com.example.ui.screens

import com.example.data.AppDataRepository
import com.example.model.AgendaItem
import unnamed.d62

internal class ToggleCompletionAction(
    private val repository: AppDataRepository,
    private val agenda: AgendaItem,
    private val infoSnackbarDelegate: d62,
) : () -> Unit {
    override fun invoke(): Unit {
        // Each call flips the status by id; the message below never states the resulting status.
        repository.toggleAgendaCompletion(agenda.id)
        `AgendaScreen$lambda$34`(infoSnackbarDelegate, "Status agenda ${agenda.title} diperbarui!")
    }
}
