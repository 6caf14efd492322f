/*
 * Builds the app's Material 3 theme from a chosen accent palette. getAccentPalette turns a stored
 * setting string into one of five AccentPalette values. AturAITheme combines that palette with the
 * fixed surface, outline and error colors from Color.kt into a light and a dark color scheme, then
 * installs one of them with MaterialTheme. Composables below it, including the getters in
 * Color.kt, read that scheme.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Its primary, primaryDark and secondary repeat DefaultEmerald, DefaultEmeraldDark and
 * DefaultMint, and it is also the fallback for any unrecognised accent key.
 */
val EmeraldPalette = AccentPalette(
    primary = Color(0xFF087F5B),
    primaryDark = Color(0xFF006446),
    primaryContainer = Color(0xFFCFFFE5),
    onPrimaryContainer = Color(0xFF003825),
    secondary = Color(0xFF0CA678),
    secondaryContainer = Color(0xFFE2F8EE),
    onSecondaryContainer = Color(0xFF005138)
)

/**
 * In this palette and the other non-emerald ones, onPrimaryContainer equals primaryDark, whereas
 * Emerald uses a separate darker shade.
 */
val BluePalette = AccentPalette(
    primary = Color(0xFF1D4ED8),
    primaryDark = Color(0xFF1E3A8A),
    primaryContainer = Color(0xFFDBEAFE),
    onPrimaryContainer = Color(0xFF1E3A8A),
    secondary = Color(0xFF2563EB),
    secondaryContainer = Color(0xFFEFF6FF),
    onSecondaryContainer = Color(0xFF1E40AF)
)

val VioletPalette = AccentPalette(
    primary = Color(0xFF7C3AED),
    primaryDark = Color(0xFF4C1D95),
    primaryContainer = Color(0xFFEDE9FE),
    onPrimaryContainer = Color(0xFF4C1D95),
    secondary = Color(0xFF8B5CF6),
    secondaryContainer = Color(0xFFF5F3FF),
    onSecondaryContainer = Color(0xFF5B21B6)
)

val OrangePalette = AccentPalette(
    primary = Color(0xFFEA580C),
    primaryDark = Color(0xFF7C2D12),
    primaryContainer = Color(0xFFFFEDD5),
    onPrimaryContainer = Color(0xFF7C2D12),
    secondary = Color(0xFFF97316),
    secondaryContainer = Color(0xFFFFF7ED),
    onSecondaryContainer = Color(0xFF9A3412)
)

val RosePalette = AccentPalette(
    primary = Color(0xFFE11D48),
    primaryDark = Color(0xFF881337),
    primaryContainer = Color(0xFFFFE4E6),
    onPrimaryContainer = Color(0xFF881337),
    secondary = Color(0xFFF43F5E),
    secondaryContainer = Color(0xFFFFF1F2),
    onSecondaryContainer = Color(0xFF9F1239)
)

/**
 * Matching is case-insensitive through the locale-independent uppercase(), so "blue" and "Blue"
 * both give BluePalette, while "EMERALD" or any unknown key such as "TEAL" falls to
 * EmeraldPalette.
 */
fun getAccentPalette(key: String): AccentPalette = when (key.uppercase()) {
    "ORANGE" -> OrangePalette
    "VIOLET" -> VioletPalette
    "BLUE" -> BluePalette
    "ROSE" -> RosePalette
    else -> EmeraldPalette
}

/**
 * The accent string goes through getAccentPalette, so an unknown value yields the Emerald theme
 * rather than failing. darkTheme defaults to the system setting and is read only to pick the
 * scheme at the end.
 */
@Composable
fun AturAITheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    accentColorSetting: String = "EMERALD",
    content: @Composable () -> Unit
) {
    // Both schemes are built on every call though only one is used.
    val palette = getAccentPalette(accentColorSetting)

    // Light mode uses the palette as given: primary is palette.primary, and the containers are the
    // pale tints with their dark text colors. Tertiary, surface and error colors are fixed, so
    // only the primary and secondary groups change with the accent.
    val LightColors = lightColorScheme(
        primary = palette.primary,
        onPrimary = Color.White,
        primaryContainer = palette.primaryContainer,
        onPrimaryContainer = palette.onPrimaryContainer,
        inversePrimary = palette.secondary,
        secondary = palette.secondary,
        onSecondary = Color.White,
        secondaryContainer = palette.secondaryContainer,
        onSecondaryContainer = palette.onSecondaryContainer,
        tertiary = Color(0xFF435C52),
        onTertiary = Color.White,
        tertiaryContainer = Color(0xFF5B756A),
        onTertiaryContainer = Color(0xFFDEFAED),
        background = BackgroundLight,
        onBackground = OnSurfaceLight,
        surface = SurfaceLight,
        onSurface = OnSurfaceLight,
        surfaceVariant = SurfaceHighestLight,
        onSurfaceVariant = OnSurfaceVariantLight,
        error = ExpenseRedError,
        onError = Color.White,
        errorContainer = ErrorContainerLight,
        onErrorContainer = OnErrorContainerLight,
        outline = OutlineLight,
        outlineVariant = OutlineVariantLight,
        surfaceContainer = SurfaceContainerLight,
        surfaceContainerHigh = SurfaceHighLight,
        surfaceContainerHighest = SurfaceHighestLight,
        surfaceContainerLow = SurfaceLowLight,
        surfaceContainerLowest = SurfaceLowestLight
    )

    // Arguments follow the color scheme constructor's parameter order
    // (the dark defaults stay for inverseSurface, inverseOnSurface, scrim, surfaceBright, surfaceDim)
    val DarkColors = darkColorScheme(
        primary = palette.secondary,
        onPrimary = Color.White,
        primaryContainer = palette.primaryDark,
        onPrimaryContainer = palette.primaryContainer,
        inversePrimary = palette.secondary,
        secondary = palette.secondary,
        onSecondary = Color.White,
        secondaryContainer = palette.primaryDark,
        onSecondaryContainer = palette.secondaryContainer,
        tertiary = Color(0xFF94A3B8),
        onTertiary = Color.White,
        tertiaryContainer = Color(0xFF1E293B),
        onTertiaryContainer = Color(0xFFDEFAED),
        background = BackgroundDark,
        onBackground = OnSurfaceDark,
        surface = SurfaceDark,
        onSurface = OnSurfaceDark,
        surfaceVariant = SurfaceContainerDark,
        onSurfaceVariant = OnSurfaceVariantDark,
        surfaceTint = palette.secondary,
        error = Color(0xFFF87171),
        onError = Color.White,
        errorContainer = Color(0xFF451A1A),
        onErrorContainer = Color(0xFFFCA5A5),
        outline = OutlineDark,
        outlineVariant = OutlineVariantDark,
        surfaceContainer = SurfaceContainerDark,
        surfaceContainerHigh = SurfaceHighDark,
        surfaceContainerHighest = SurfaceHighestDark,
        surfaceContainerLow = SurfaceLowDark,
        surfaceContainerLowest = SurfaceLowestDark
    )

    // Only the selected scheme reaches MaterialTheme. The dark scheme inverts the roles: primary
    // becomes the brighter palette.secondary, both containers take palette.primaryDark, and their
    // text takes the pale container tints. For the blue accent that gives primary 0xFF2563EB on a
    // 0xFF1E3A8A container with 0xFFDBEAFE text.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = Typography,
        content = content
    )
}

/**
 * Passes only darkTheme and content, so the accent stays at AturAITheme's "EMERALD" default and
 * the colors depend only on the light or dark choice.
 */
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    AturAITheme(darkTheme = darkTheme, content = content)
}
