/*
 * Only sets a navigation message in the shared snackbar state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.model.AgendaItem

internal class ShowNavigationInfoAction(
    private val agenda: AgendaItem,
    private val infoSnackbarState: MutableState<String?>,
) : () -> Unit {
    override fun invoke(): Unit {
        // A null locationOrLink falls back to the literal text Google Maps.
        infoSnackbarState.value = "Membuka navigasi ke ${agenda.locationOrLink ?: "Google Maps"}..."
    }
}
