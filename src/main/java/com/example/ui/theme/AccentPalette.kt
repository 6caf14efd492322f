package com.example.ui.theme

import unnamed.r60

/**
 * Only these accent roles change between palettes; neutral surfaces stay fixed.
 */
data class AccentPalette(
    val primary: r60,
    val primaryDark: r60,
    val primaryContainer: r60,
    val onPrimaryContainer: r60,
    val secondary: r60,
    val secondaryContainer: r60,
    val onSecondaryContainer: r60
)
