/*
 * Defines the app's fixed colors and composable shortcuts into the active Material color scheme.
 * The fixed values are opaque 0xAARRGGBB longs that feed the light and dark schemes AturAITheme
 * builds. The getters read MaterialTheme.colorScheme at call time, so they work only inside
 * composition and follow whichever accent palette and light or dark mode that theme installed.
 * Several getters share one scheme slot; for instance primaryFixedDim, secondaryMint and
 * secondaryFixedDim all return secondary.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These hold the same values as EmeraldPalette's primary, primaryDark and secondary in Theme.kt,
 * but they are separate literals, so changing one set does not carry over to the other.
 */
val DefaultEmerald = Color(0xFF087F5B)
val DefaultEmeraldDark = Color(0xFF006446)
val DefaultMint = Color(0xFF0CA678)

// Accent colors read from the current color scheme
val primaryEmerald: Color
    /**
     * Under AturAITheme this is palette.primary in light mode but palette.secondary in dark mode,
     * for example 0xFF2563EB for the blue accent.
     */
    @Composable get() = MaterialTheme.colorScheme.primary

val primaryFixed: Color
    @Composable get() = MaterialTheme.colorScheme.primaryContainer

val primaryFixedDim: Color
    @Composable get() = MaterialTheme.colorScheme.secondary

val primaryEmeraldDark: Color
    @Composable get() = MaterialTheme.colorScheme.primaryContainer

val secondaryMint: Color
    @Composable get() = MaterialTheme.colorScheme.secondary

val primaryContainer: Color
    @Composable get() = MaterialTheme.colorScheme.primary

val onPrimaryContainer: Color
    @Composable get() = MaterialTheme.colorScheme.onPrimaryContainer

val secondaryContainer: Color
    @Composable get() = MaterialTheme.colorScheme.secondaryContainer

val onSecondaryContainer: Color
    @Composable get() = MaterialTheme.colorScheme.onSecondaryContainer

val secondaryFixed: Color
    @Composable get() = MaterialTheme.colorScheme.secondaryContainer

val secondaryFixedDim: Color
    @Composable get() = MaterialTheme.colorScheme.secondary

val errorContainer: Color
    @Composable get() = MaterialTheme.colorScheme.errorContainer

val onErrorContainer: Color
    @Composable get() = MaterialTheme.colorScheme.onErrorContainer

// The screens also import these under upper-case names. Each is the getter above of the same
// name; the JVM names differ only because the two getters would otherwise share one.
@get:JvmName("getPrimaryEmeraldColor")
val PrimaryEmerald: Color @Composable get() = primaryEmerald
@get:JvmName("getPrimaryContainerColor")
val PrimaryContainer: Color @Composable get() = primaryContainer
@get:JvmName("getPrimaryFixedColor")
val PrimaryFixed: Color @Composable get() = primaryFixed
@get:JvmName("getSecondaryContainerColor")
val SecondaryContainer: Color @Composable get() = secondaryContainer
@get:JvmName("getErrorContainerColor")
val ErrorContainer: Color @Composable get() = errorContainer

val ExpenseRed = Color(0xFFE03131)
@get:JvmName("getExpenseRedColor")
val expenseRed: Color get() = ExpenseRed
val ExpenseRedError = Color(0xFFBA1A1A)
val ErrorContainerLight = Color(0xFFFFDAD6)
val OnErrorContainerLight = Color(0xFF93000A)

val WarningAmber = Color(0xFFF59F00)
val WarningContainer = Color(0xFFFFF9DB)

val SurfaceLight = Color(0xFFF9F9FF)
val BackgroundLight = Color(0xFFF9F9FF)
val SurfaceLowestLight = Color(0xFFFFFFFF)
/**
 * The light surface tiers run from white at the lowest tier through steadily darker tints up to
 * the highest, and AturAITheme assigns them to surfaceContainerLowest through
 * surfaceContainerHighest.
 */
val SurfaceLowLight = Color(0xFFF0F3FF)
val SurfaceContainerLight = Color(0xFFE7EEFF)
val SurfaceHighLight = Color(0xFFDFE8FC)
val SurfaceHighestLight = Color(0xFFDAE3F6)

val OnSurfaceLight = Color(0xFF131C2A)
val OnSurfaceVariantLight = Color(0xFF3E4943)

val OutlineLight = Color(0xFF6E7A73)
val OutlineVariantLight = Color(0xFFBDC9C1)

val SurfaceDark = Color(0xFF0B1120)
val BackgroundDark = Color(0xFF0B1120)
/**
 * The dark tiers run the other way, with each higher tier lighter than the one below;
 * SurfaceHighestDark and OutlineVariantDark hold the same value.
 */
val SurfaceLowestDark = Color(0xFF0F172A)
val SurfaceLowDark = Color(0xFF162032)
val SurfaceContainerDark = Color(0xFF1E293B)
val SurfaceHighDark = Color(0xFF27354A)
val SurfaceHighestDark = Color(0xFF334155)

val OnSurfaceDark = Color(0xFFF8FAFC)
val OnSurfaceVariantDark = Color(0xFF94A3B8)

val OutlineDark = Color(0xFF64748B)
val OutlineVariantDark = Color(0xFF334155)

val PrimaryEmeraldLightDark = Color(0xFF10B981)
