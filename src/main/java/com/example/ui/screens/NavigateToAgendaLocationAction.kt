/*
 * A no-argument action that only writes a navigation message to the snackbar state and opens
 * nothing itself.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.model.AgendaItem

internal class NavigateToAgendaLocationAction(
    private val agenda: AgendaItem,
    private val infoSnackbarState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // A null locationOrLink falls back to the fixed "Google Maps" text.
        infoSnackbarState.value = "Membuka navigasi ke ${agenda.locationOrLink ?: "Google Maps"}..."
    }
}
