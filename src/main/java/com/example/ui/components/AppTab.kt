/*
 * Defines the fixed set of main tabs, each holding its bar label and icon; the declaration order
 * sets each tab's ordinal and the order in which the entries are listed.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's main tabs, with the label and icon the bottom bar shows for each. */
enum class AppTab(val title: String, val icon: ImageVector, val hasLiveBadge: Boolean = false) {
    BERANDA("Beranda", Icons.Filled.Home),
    KEUANGAN("Keuangan", Icons.Filled.AccountBalanceWallet),
    AGENDA("Agenda", Icons.Filled.Event),
    RIWAYAT("Riwayat", Icons.Filled.History),
    /**
     * This is the only entry that sets hasLiveBadge; every other tab takes the default of false.
     */
    AI_ASSISTANT("AI Assistant", Icons.Filled.AutoAwesome, hasLiveBadge = true),
    PROFIL("Profil", Icons.Filled.Person)
}
