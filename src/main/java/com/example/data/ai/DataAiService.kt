package com.example.data.ai

import com.example.data.AppDataRepository

/** Jalur "AI Data" dengan kunci API milik pengguna; tanpa kunci tidak dipakai. */
object DataAiService {
    fun isConfigured(): Boolean = AppDataRepository.getInstance().userApiKey.value.isNotBlank()

    suspend fun generateText(prompt: String, systemInstruction: String? = null): String? = null
}
