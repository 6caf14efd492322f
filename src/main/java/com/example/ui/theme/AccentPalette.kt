/*
 * Holds the seven accent colors from which AturAITheme builds its light and dark color schemes.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

data class AccentPalette(
    val primary: Color,
    val primaryDark: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondary: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color
)
