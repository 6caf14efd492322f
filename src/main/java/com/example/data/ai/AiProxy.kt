package com.example.data.ai

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor

/**
 * Alamat server AI yang bisa diganti lewat pengaturan.
 * Bila pref [PREF_BASE_URL] di "aturai_prefs" berisi alamat dasar (mis. "http://10.0.2.2:8787"),
 * permintaan GeminiApiService dan DataAiService dikirim ke skema, host dan port alamat itu, dengan
 * path dasarnya dipasang di depan path asli. Bila kosong, permintaan jalan apa adanya.
 */
object AiProxy {

    const val PREF_BASE_URL = "ai_base_url"

    // The application context, kept so the setting is read again on every request.
    @Volatile
    internal var appContext: Context? = null
        private set

    /** Dipanggil di setiap titik masuk; panggilan berulang hanya menyimpan konteks yang sama. */
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    /**
     * The client is built before init runs, so before init (and with a blank or unreadable
     * setting) the request passes unchanged. Query strings and headers are kept.
     */
    val interceptor = Interceptor { chain ->
        val request = chain.request()
        val base = appContext?.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
            ?.getString(PREF_BASE_URL, null)?.trim()?.toHttpUrlOrNull()
            ?: return@Interceptor chain.proceed(request)
        val url = request.url.newBuilder()
            .scheme(base.scheme)
            .host(base.host)
            .port(base.port)
            .encodedPath(base.encodedPath.trimEnd('/') + request.url.encodedPath)
            .build()
        chain.proceed(request.newBuilder().url(url).build())
    }
}
