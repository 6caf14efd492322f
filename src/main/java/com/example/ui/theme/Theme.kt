package com.example.ui.theme

import androidx.compose.runtime.Composable
import unnamed.h12
import unnamed.ht4
import unnamed.ir4
import unnamed.r60
import unnamed.s60
import unnamed.v60
import unnamed.w60

/**
 * This palette is also the fallback for any unrecognised key.
 */
val EmeraldPalette = AccentPalette(
    primary = ir4.c(0xFF087F5B),
    primaryDark = ir4.c(0xFF006446),
    primaryContainer = ir4.c(0xFFCFFFE5),
    onPrimaryContainer = ir4.c(0xFF003825),
    secondary = ir4.c(0xFF0CA678),
    secondaryContainer = ir4.c(0xFFE2F8EE),
    onSecondaryContainer = ir4.c(0xFF005138)
)

val BluePalette = AccentPalette(
    primary = ir4.c(0xFF1D4ED8),
    primaryDark = ir4.c(0xFF1E3A8A),
    primaryContainer = ir4.c(0xFFDBEAFE),
    onPrimaryContainer = ir4.c(0xFF1E3A8A),
    secondary = ir4.c(0xFF2563EB),
    secondaryContainer = ir4.c(0xFFEFF6FF),
    onSecondaryContainer = ir4.c(0xFF1E40AF)
)

val VioletPalette = AccentPalette(
    primary = ir4.c(0xFF7C3AED),
    primaryDark = ir4.c(0xFF4C1D95),
    primaryContainer = ir4.c(0xFFEDE9FE),
    onPrimaryContainer = ir4.c(0xFF4C1D95),
    secondary = ir4.c(0xFF8B5CF6),
    secondaryContainer = ir4.c(0xFFF5F3FF),
    onSecondaryContainer = ir4.c(0xFF5B21B6)
)

val OrangePalette = AccentPalette(
    primary = ir4.c(0xFFEA580C),
    primaryDark = ir4.c(0xFF7C2D12),
    primaryContainer = ir4.c(0xFFFFEDD5),
    onPrimaryContainer = ir4.c(0xFF7C2D12),
    secondary = ir4.c(0xFFF97316),
    secondaryContainer = ir4.c(0xFFFFF7ED),
    onSecondaryContainer = ir4.c(0xFF9A3412)
)

val RosePalette = AccentPalette(
    primary = ir4.c(0xFFE11D48),
    primaryDark = ir4.c(0xFF881337),
    primaryContainer = ir4.c(0xFFFFE4E6),
    onPrimaryContainer = ir4.c(0xFF881337),
    secondary = ir4.c(0xFFF43F5E),
    secondaryContainer = ir4.c(0xFFFFF1F2),
    onSecondaryContainer = ir4.c(0xFF9F1239)
)

/**
 * Matching ignores case, and any other key, including "EMERALD", falls through to the emerald
 * palette, so a bad stored value never throws.
 */
fun getAccentPalette(key: String): AccentPalette = when (key.uppercase()) {
    "ORANGE" -> OrangePalette
    "VIOLET" -> VioletPalette
    "BLUE" -> BluePalette
    "ROSE" -> RosePalette
    else -> EmeraldPalette
}

/**
 * The default key reaches EmeraldPalette only through that fallback branch.
 */
@Composable
fun AturAITheme(
    darkTheme: Boolean = ht4.b(),
    accentTheme: String = "EMERALD",
    content: @Composable () -> Unit
) {
    // Both schemes are built on every call though only one is used. The dark scheme below is
    // positional, so two swapped colors still compile but quietly move colors between roles.
    val palette = getAccentPalette(accentTheme)

    // Named arguments make order free here, and inversePrimary reuses the palette's secondary.
    val LightColors = w60.e(
        primary = palette.primary,
        onPrimary = r60.d,
        primaryContainer = palette.primaryContainer,
        onPrimaryContainer = palette.onPrimaryContainer,
        inversePrimary = palette.secondary,
        secondary = palette.secondary,
        onSecondary = r60.d,
        secondaryContainer = palette.secondaryContainer,
        onSecondaryContainer = palette.onSecondaryContainer,
        tertiary = ir4.c(0xFF435C52),
        onTertiary = r60.d,
        tertiaryContainer = ir4.c(0xFF5B756A),
        onTertiaryContainer = ir4.c(0xFFDEFAED),
        background = BackgroundLight,
        onBackground = OnSurfaceLight,
        surface = SurfaceLight,
        onSurface = OnSurfaceLight,
        surfaceVariant = SurfaceHighestLight,
        onSurfaceVariant = OnSurfaceVariantLight,
        error = ExpenseRedError,
        onError = r60.d,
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
    val DarkColors = v60(
        palette.secondary,
        r60.d,
        palette.primaryDark,
        palette.primaryContainer,
        palette.secondary,
        palette.secondary,
        r60.d,
        palette.primaryDark,
        palette.secondaryContainer,
        ir4.c(0xFF94A3B8),
        r60.d,
        ir4.c(0xFF1E293B),
        ir4.c(0xFFDEFAED),
        BackgroundDark,
        OnSurfaceDark,
        SurfaceDark,
        OnSurfaceDark,
        SurfaceContainerDark,
        OnSurfaceVariantDark,
        palette.secondary,
        s60.b,
        s60.a,
        ir4.c(0xFFF87171),
        r60.d,
        ir4.c(0xFF451A1A),
        ir4.c(0xFFFCA5A5),
        OutlineDark,
        OutlineVariantDark,
        s60.c,
        s60.d,
        s60.e,
        SurfaceContainerDark,
        SurfaceHighDark,
        SurfaceHighestDark,
        SurfaceLowDark,
        SurfaceLowestDark
    )

    // Only darkTheme picks the scheme, while the accent key affects both.
    h12.a(
        if (darkTheme) DarkColors else LightColors,
        null,
        getTypography(),
        content
    )
}

/**
 * The accent key is never passed on, so this always renders the emerald palette. Only darkTheme is
 * forwarded.
 */
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = ht4.b(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    AturAITheme(darkTheme = darkTheme, content = content)
}
