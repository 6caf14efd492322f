/*
 * Hides the toast two and a half seconds after it is shown.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun hideToastAfterDelay(showToast: MutableState<Boolean>) {
    delay(2500)
    showToast.value = false
}
