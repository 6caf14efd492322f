/*
 * Resumes a suspended OCR wait when the recognition task fails, passing an empty string instead of
 * throwing.
 */
package com.example.ui.screens

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class OcrFailureHandler constructor(private val cont: CancellableContinuation<String>):
    OnFailureListener {
    override fun onFailure(exception: Exception) {
        cont.resume("")
    }
}
