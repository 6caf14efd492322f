package com.example.ui.screens

import com.example.model.AgendaItem
import unnamed.d62

internal class ShowNavigationInfoAction(
    private val agenda: AgendaItem,
    private val infoSnackbarDelegate: d62,
) : () -> Unit {
    override fun invoke(): Unit {
        // A null locationOrLink falls back to the literal "Google Maps" in the message.
        `AgendaScreen$lambda$34`(infoSnackbarDelegate, "Membuka navigasi ke ${agenda.locationOrLink ?: "Google Maps"}...")
    }
}
