package com.example.ui.theme

import androidx.compose.runtime.Composable
import unnamed.ir4
import unnamed.r60
import unnamed.w60

/**
 * These equal EmeraldPalette's primary, primaryDark and secondary but are separate constants, so
 * editing one side does not update the other.
 */
val DefaultEmerald = ir4.c(0xFF087F5B)
val DefaultEmeraldDark = ir4.c(0xFF006446)
val DefaultMint = ir4.c(0xFF0CA678)

// Accent colors read from the current color scheme
val primaryEmerald: r60
    /**
     * Readable only during composition, and it follows the scheme currently provided rather than
     * the Default constants above, so accent and dark mode change it.
     */
    @Composable get() = w60.a.current.a

val primaryFixed: r60
    @Composable get() = w60.a.current.c

val primaryFixedDim: r60
    @Composable get() = w60.a.current.f

val primaryEmeraldDark: r60
    /**
     * This reads the same field as primaryFixed, and secondaryMint reads the same one as
     * primaryFixedDim and secondaryFixedDim, so these pairs cannot differ.
     */
    @Composable get() = w60.a.current.c

val secondaryMint: r60
    @Composable get() = w60.a.current.f

val primaryContainer: r60
    @Composable get() = w60.a.current.a

val onPrimaryContainer: r60
    @Composable get() = w60.a.current.d

val secondaryContainer: r60
    @Composable get() = w60.a.current.h

val onSecondaryContainer: r60
    @Composable get() = w60.a.current.i

val secondaryFixed: r60
    @Composable get() = w60.a.current.h

val secondaryFixedDim: r60
    @Composable get() = w60.a.current.f

val errorContainer: r60
    @Composable get() = w60.a.current.y

val onErrorContainer: r60
    @Composable get() = w60.a.current.z

val ExpenseRed = ir4.c(0xFFE03131)
val ExpenseRedError = ir4.c(0xFFBA1A1A)
val ErrorContainerLight = ir4.c(0xFFFFDAD6)
val OnErrorContainerLight = ir4.c(0xFF93000A)

val WarningAmber = ir4.c(0xFFF59F00)
val WarningContainer = ir4.c(0xFFFFF9DB)

val SurfaceLight = ir4.c(0xFFF9F9FF)
/**
 * Backgrounds equal their surfaces in both light and dark sets, so change them together.
 */
val BackgroundLight = ir4.c(0xFFF9F9FF)
val SurfaceLowestLight = ir4.c(0xFFFFFFFF)
val SurfaceLowLight = ir4.c(0xFFF0F3FF)
val SurfaceContainerLight = ir4.c(0xFFE7EEFF)
val SurfaceHighLight = ir4.c(0xFFDFE8FC)
val SurfaceHighestLight = ir4.c(0xFFDAE3F6)

val OnSurfaceLight = ir4.c(0xFF131C2A)
val OnSurfaceVariantLight = ir4.c(0xFF3E4943)

val OutlineLight = ir4.c(0xFF6E7A73)
val OutlineVariantLight = ir4.c(0xFFBDC9C1)

val SurfaceDark = ir4.c(0xFF0B1120)
val BackgroundDark = ir4.c(0xFF0B1120)
val SurfaceLowestDark = ir4.c(0xFF0F172A)
val SurfaceLowDark = ir4.c(0xFF162032)
val SurfaceContainerDark = ir4.c(0xFF1E293B)
val SurfaceHighDark = ir4.c(0xFF27354A)
val SurfaceHighestDark = ir4.c(0xFF334155)

val OnSurfaceDark = ir4.c(0xFFF8FAFC)
val OnSurfaceVariantDark = ir4.c(0xFF94A3B8)

val OutlineDark = ir4.c(0xFF64748B)
val OutlineVariantDark = ir4.c(0xFF334155)

val PrimaryEmeraldLightDark = ir4.c(0xFF10B981)
