/*
 * Composes three AturAITheme calls side by side, stores the colour scheme each one provides, then
 * checks the dark colours, the accent palette picked by key and the fallback for an unknown key.
 * The rule chain registers the activity before the compose rule starts it.
 */
package com.example.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createComposeRule
import com.example.ui.composeRules
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    @Test
    fun darkFlagPicksTheDarkSchemeAndTheAccentKeyThePalette() {
        // Slot 0 holds the dark blue scheme, 1 the light rose scheme and 2 the unknown-key scheme.
        // The content lambdas fill them during composition.
        val schemes = arrayOfNulls<ColorScheme>(3)
        compose.setContent {
            AturAITheme(darkTheme = true, accentColorSetting = "blue") { schemes[0] = MaterialTheme.colorScheme }
            AturAITheme(darkTheme = false, accentColorSetting = "ROSE") { schemes[1] = MaterialTheme.colorScheme }
            AturAITheme(darkTheme = false, accentColorSetting = "unknown") { schemes[2] = MaterialTheme.colorScheme }
        }
        compose.waitForIdle()
        // If a theme never ran its content, its slot is still null and the `!!` throws here.
        val (dark, rose, fallback) = schemes.map { it!! }
        assertEquals(BackgroundDark, dark.background)
        assertEquals(OnSurfaceDark, dark.onSurface)
        // In the dark scheme, the palette's secondary colour becomes primary and primaryDark
        // becomes the container.
        assertEquals(BluePalette.secondary, dark.primary)
        assertEquals(BluePalette.primaryDark, dark.primaryContainer)
        assertEquals(BackgroundLight, rose.background)
        assertEquals(RosePalette.primary, rose.primary)
        assertEquals(EmeraldPalette.primary, fallback.primary)
    }
}
