package com.example.data.ai

import android.content.Context
import okhttp3.Interceptor

/** Jalur jaringan permintaan AI; saat ini permintaan diteruskan apa adanya. */
object AiProxy {
    fun init(context: Context) {}

    val interceptor: Interceptor = Interceptor { chain -> chain.proceed(chain.request()) }
}
