/*
 * Wraps a Kotlin function as a Play services OnSuccessListener and passes each result on
 * unchanged.
 */
package com.example.ui.screens

import com.google.android.gms.tasks.OnSuccessListener

class OnSuccessAdapter constructor(private val function: (Any?) -> Unit): OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        function.invoke(result)
    }
}
