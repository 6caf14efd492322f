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
    fun darkSchemeAndAccentPalette() {
        var scheme: ColorScheme? = null
        compose.setContent {
            AturAITheme(darkTheme = true, accentColorSetting = "blue") { scheme = MaterialTheme.colorScheme }
        }
        compose.waitForIdle()
        assertEquals(BackgroundDark, scheme!!.background)
        assertEquals(BluePalette.secondary, scheme!!.primary)
    }
}
