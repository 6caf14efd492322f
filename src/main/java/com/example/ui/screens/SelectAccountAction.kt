/*
 * Click handler that marks an account as selected by storing its name, not the item, in the shared
 * state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.model.AccountItem

internal class SelectAccountAction(private val account: AccountItem, private val selectedAccountState: MutableState<String>) : () -> Unit {
        override fun invoke() {
          selectedAccountState.value = account.name
        }
      }
