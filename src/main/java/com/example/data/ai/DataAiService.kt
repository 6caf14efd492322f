package com.example.data.ai

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Jalur "AI Data": satu permintaan generateContent Gemini memakai API key milik pengguna
 * (pref "gemini_api_key", diisi lewat updateApiKey). Lewat client OkHttp GeminiApiService, jadi
 * pengaturan alamat AiProxy ikut berlaku.
 */
object DataAiService {

    private const val GENERATE_URL =
        "https://generativelanguage.googleapis.com/v1beta/models/gemini-2.5-flash:generateContent"

    // Read on every call, so a key saved by updateApiKey counts at once. No context yet means no key.
    private fun apiKey(): String = AiProxy.appContext
        ?.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
        ?.getString("gemini_api_key", "")?.trim().orEmpty()

    fun isConfigured(): Boolean = apiKey().isNotBlank()

    /**
     * Returns the first part of the first candidate, trimmed, or null with no key, on a non-2xx
     * status, a network error, blank text or a body that is not the expected JSON.
     */
    suspend fun generateText(prompt: String, systemInstruction: String? = null): String? = withContext(Dispatchers.IO) {
        val key = apiKey()
        if (key.isBlank()) return@withContext null
        try {
            val body = JSONObject()
                .put("contents", JSONArray().put(JSONObject().put("role", "user")
                    .put("parts", JSONArray().put(JSONObject().put("text", prompt)))))
            if (!systemInstruction.isNullOrBlank()) {
                body.put("system_instruction", JSONObject()
                    .put("parts", JSONArray().put(JSONObject().put("text", systemInstruction))))
            }
            val req = Request.Builder()
                .url(GENERATE_URL)
                .header("x-goog-api-key", key)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            GeminiApiService.getInstance().client.newCall(req).execute().use { resp ->
                val text = resp.body?.string()
                if (!resp.isSuccessful || text.isNullOrBlank()) null
                else JSONObject(text)
                    .optJSONArray("candidates")?.optJSONObject(0)
                    ?.optJSONObject("content")?.optJSONArray("parts")
                    ?.optJSONObject(0)?.optString("text")?.trim()
                    ?.takeIf { it.isNotBlank() }
            }
        } catch (_: Exception) { null }
    }
}
