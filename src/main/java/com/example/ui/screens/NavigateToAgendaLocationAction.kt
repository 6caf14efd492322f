package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.model.AgendaItem

internal class NavigateToAgendaLocationAction(
    private val agenda: AgendaItem,
    private val infoSnackbarDelegate: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The message falls back to "Google Maps" when locationOrLink is null.
        infoSnackbarDelegate.value = "Membuka navigasi ke ${agenda.locationOrLink ?: "Google Maps"}..."
    }
}
