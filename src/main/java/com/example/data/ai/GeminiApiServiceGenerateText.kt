/*
 * Produces free text for a prompt by trying DataAiService first, then posting the prompt as a
 * single contents/parts request to the proxy, but only when resolvedKey() is non-blank. Returns
 * null when both paths give nothing, so callers can supply their own local fallback.
 */
package com.example.data.ai

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pembuatan teks generik untuk fitur lain.
 * Utamakan AI Data, fallback proxy bila key terisi.
 * Kembalikan null bila keduanya gagal agar pemanggil bisa pakai fallback lokal.
 */
internal suspend fun GeminiApiService.generateTextBody(prompt: String): String? {
    DataAiService.generateText(prompt)?.let { return it }
    val key = resolvedKey()
    // Without a key the proxy is never tried, so the result is null straight away.
    if (key.isBlank()) return null
    return try {
        val body = JSONObject()
            .put("contents", JSONArray().put(JSONObject().put("parts", JSONArray().put(JSONObject().put("text", prompt)))))
        val req = Request.Builder()
            .url("https://proxy.example/api/aturai/gemini")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string()
            // Only the first candidate's first part is read; a failed status, an empty body,
            // missing fields or whitespace-only text all give null, and malformed JSON is caught
            // below.
            if (!resp.isSuccessful || text.isNullOrBlank()) null
            else JSONObject(text)
                .optJSONArray("candidates")?.optJSONObject(0)
                ?.optJSONObject("content")?.optJSONArray("parts")
                ?.optJSONObject(0)?.optString("text")?.trim()
                ?.takeIf { it.isNotBlank() }
        }
    } catch (_: Exception) { null }
}
