package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.data.VoiceRecognitionManager

/**
 * Destroys the voice manager when the owning effect leaves composition or restarts.
 */
private class VoiceRecognitionDisposable(
    private val voiceManager: VoiceRecognitionManager
) : DisposableEffectResult {
    override fun dispose() {
        voiceManager.destroy()
    }
}
