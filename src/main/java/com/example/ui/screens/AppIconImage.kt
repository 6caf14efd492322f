/*
 * Draws the launcher icon for a package name. The icon is looked up once per package name, scaled
 * to a 96 by 96 bitmap and shown as an Image. If the lookup fails, a filled box with the app
 * name's first letter in upper case is shown instead.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.core.graphics.drawable.toBitmap
import com.example.ui.theme.PrimaryContainer

/**
 * The launcher icon of the app with this package, from PackageManager. An app that is not
 * installed gets the first letter of its name instead.
 */
@Composable
fun AppIconImage(packageName: String, appName: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val icon = remember(packageName) {
        // runCatching turns any failure of the lookup or the bitmap conversion into null, which
        // selects the letter fallback below. A package that is not installed is one such failure.
        // Because remember is keyed on packageName, the lookup runs again only when the package
        // changes.
        runCatching { context.packageManager.getApplicationIcon(packageName).toBitmap(96, 96).asImageBitmap() }.getOrNull()
    }
    if (icon != null) {
        Image(bitmap = icon, contentDescription = appName, modifier = modifier)
    } else {
        Box(modifier = modifier.background(PrimaryContainer), contentAlignment = Alignment.Center) {
            Text(
                text = appName.take(1).uppercase(),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
