/*
 * Resumes a suspended OCR wait with the text that ML Kit recognized.
 */
package com.example.ui.screens

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import com.google.mlkit.vision.text.Text

class OcrResultHandler constructor(private val cont: CancellableContinuation<String>):
    (Any?) -> Unit {
    override fun invoke(result: Any?) {
        // Throws ClassCastException if the result is not an ML Kit Text.
        result as Text
        cont.resume(result.text)
    }
}
