package com.example.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() starts a ComponentActivity, which the app's manifest does not list: this
 * registers it with Robolectric's package manager first. Use as
 * `private val compose = createComposeRule()` and `@get:Rule val rules = composeRules(compose)`.
 * The screen tests run in a sandbox of their own (`instrumentedPackages = ["sandbox.ui"]` names no
 * class), so the repository and database singletons there are not the ones other tests started.
 */
fun composeRules(compose: ComposeContentTestRule): RuleChain =
    RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

/** Waits until a node with this text is on screen: repository flows mapped off the main thread reach it a moment later. */
fun ComposeTestRule.shows(text: String) = waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
