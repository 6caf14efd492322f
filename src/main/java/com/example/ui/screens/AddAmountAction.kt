package com.example.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// Adds a preset amount to the nominal and mirrors the new value into the input text.
internal class AddAmountAction(private val amount: Long, private val nominalState: MutableLongState, private val nominalTextState: MutableState<String>) : () -> Unit {
        override fun invoke() {
          // Overflowing Long addition wraps silently; no bound is checked here.
          nominalState.longValue = nominalState.longValue + amount
          // Reads the nominal back after setting it, so the text always matches the stored value.
          nominalTextState.value = nominalState.longValue.toString()
        }
      }
