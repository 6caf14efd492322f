/*
 * Lets a DisposableEffect destroy the voice recognition manager when the effect is disposed.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.data.VoiceRecognitionManager

class VoiceManagerDisposable constructor(private val voiceManager: VoiceRecognitionManager):
    DisposableEffectResult {
    override fun dispose() {
        voiceManager.destroy()
    }
}
