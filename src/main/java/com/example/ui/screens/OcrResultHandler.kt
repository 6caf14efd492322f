package com.example.ui.screens

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import unnamed.fj3

class OcrResultHandler constructor(private val cont: CancellableContinuation<String>):
    (Any?) -> Unit {
    override fun invoke(result: Any?) {
        // Null or any other type throws ClassCastException here, and the continuation never
        // resumes.
        result as fj3
        cont.resume(result.a)
    }
}
