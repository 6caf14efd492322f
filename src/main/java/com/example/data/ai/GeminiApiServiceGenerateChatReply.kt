package com.example.data.ai

import com.example.data.AppDataRepository
import com.example.model.ChatMessage

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Kirim percakapan (6 pesan terakhir + pesan baru) lewat AI Data, diperkaya konteks DATA PENGGUNA.
 * Bila tidak ada jawaban dan key terisi, coba proxy; terakhir pakai balasan lokal.
 */
internal suspend fun GeminiApiService.generateChatReplyBody(history: List<ChatMessage>, userMessage: String): String {
    // Ambil snapshot keuangan nyata sebagai konteks AI.
    val dataContext = try { AppDataRepository.getInstance().buildAiContext() } catch (_: Exception) { "" }
    // If building the context throws, the data header is still sent, with an empty body under it.
    val systemInstruction =
        "Kamu AturAI, asisten keuangan & agenda pribadi berbahasa Indonesia. Jawab ringkas & relevan, jangan mengarang angka; pakai DATA di bawah.\n\n" +
            "DATA PENGGUNA SAAT INI:\n$dataContext"
    // Only the last 6 messages are kept. With an empty history the prompt starts with "\nUser: ".
    val historyText = history.takeLast(6).joinToString("\n") { msg ->
        (if (msg.isUser) "User: " else "AturAI: ") + msg.text
    }
    // Jalur AI Data: gabung riwayat chat jadi konteks prompt.
    val prompt = historyText + "\nUser: " + userMessage
    // AI Data gets the system instruction separately. A null reply falls through to the proxy.
    DataAiService.generateText(prompt, systemInstruction)?.let { return it }

    val key = resolvedKey()
    if (key.isNotBlank()) {
        try {
            // The proxy body has no system field, so the instruction, history and a trailing
            // "AturAI:" cue go into one text part.
            val full = "$systemInstruction\n\n$historyText\nUser: $userMessage\nAturAI:"
            val body = JSONObject()
                .put("contents", JSONArray().put(JSONObject().put("parts", JSONArray().put(JSONObject().put("text", full)))))
            val req = Request.Builder()
                .url("https://proxy.example/api/aturai/gemini")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // Any failure here, whether network, HTTP or malformed JSON, falls through to the
            // local reply below.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string()
                if (resp.isSuccessful && !text.isNullOrBlank()) {
                    // Only the first part of the first candidate is read. Blank text counts as no
                    // answer.
                    JSONObject(text)
                        .optJSONArray("candidates")?.optJSONObject(0)
                        ?.optJSONObject("content")?.optJSONArray("parts")
                        ?.optJSONObject(0)?.optString("text")?.trim()
                        ?.takeIf { it.isNotBlank() }?.let { return it }
                }
            }
        } catch (_: Exception) { /* jatuh ke balasan lokal */ }
    }
    return generateFallbackReply(userMessage)
}
