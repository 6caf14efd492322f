package com.example.ui.screens

import com.example.model.AgendaItem
import unnamed.d62

internal class ShowDetailAction(
    private val agenda: AgendaItem,
    private val infoSnackbarDelegate: d62,
) : () -> Unit {
    override fun invoke(): Unit {
        // This only shows a message; timeStart and timeEnd are inserted unformatted.
        `AgendaScreen$lambda$34`(infoSnackbarDelegate, "Detail agenda: ${agenda.title} (${agenda.timeStart} - ${agenda.timeEnd})")
    }
}
