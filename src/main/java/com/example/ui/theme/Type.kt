/*
 * Defines the app's Material 3 text scale: one Inter font family registered at four weights, and a
 * Typography whose headline, title, body and label styles all use it. Any Typography role not set
 * here, such as the display styles, keeps its Material 3 default.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.example.R

/**
 * All four entries point at the same font resource and differ only in the weight they declare, so
 * Compose picks an entry by the requested weight, and how Medium, SemiBold and Bold look depends
 * on what that single resource provides.
 */
val InterFont: FontFamily = FontFamily(
    Font(R.font.inter, weight = FontWeight.Normal),
    Font(R.font.inter, weight = FontWeight.Medium),
    Font(R.font.inter, weight = FontWeight.SemiBold),
    Font(R.font.inter, weight = FontWeight.Bold)
)
/**
 * Letter spacing is in em, so it scales with font size: headlineLarge's -0.02em at 32sp tightens
 * each character by 0.64sp, while labelSmall's 0.04em at 11sp widens it by 0.44sp.
 */
val Typography: Typography = Typography(
    headlineLarge = TextStyle(
        fontFamily = InterFont, fontSize = 32.sp, fontWeight = FontWeight.Bold,
        letterSpacing = (-0.02).em, lineHeight = 40.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = InterFont, fontSize = 28.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.01).em, lineHeight = 36.sp
    ),
    headlineSmall = TextStyle(
        fontFamily = InterFont, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, lineHeight = 32.sp
    ),
    titleLarge = TextStyle(
        fontFamily = InterFont, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp
    ),
    titleMedium = TextStyle(
        fontFamily = InterFont, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.01.em, lineHeight = 24.sp
    ),
    titleSmall = TextStyle(
        fontFamily = InterFont, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.01.em, lineHeight = 20.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = InterFont, fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 24.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = InterFont, fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp
    ),
    bodySmall = TextStyle(
        fontFamily = InterFont, fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 16.sp
    ),
    labelLarge = TextStyle(
        fontFamily = InterFont, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp
    ),
    labelMedium = TextStyle(
        fontFamily = InterFont, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.02.em, lineHeight = 16.sp
    ),
    labelSmall = TextStyle(
        fontFamily = InterFont, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.04.em, lineHeight = 14.sp
    )
)
