/*
 * Renders one account in a lazy list as a clickable circle-shaped pill, and a tap writes that
 * account's name into a shared selection state. Selection is judged by name equality, so two
 * accounts with the same name would both be highlighted. Each row reads the same state, so a
 * change in it moves the highlight across rows.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.model.AccountItem
import com.example.ui.theme.primaryFixed

class AccountItemRow(private val items: List<AccountItem>, private val selectedAccountState: MutableState<String>) : @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        override fun invoke(scope: LazyItemScope, index: Int) {
          val item = items[index]
          val isSelected = selectedAccountState.value == item.name
          val background: Color = if (isSelected) {
            primaryFixed.copy(alpha = 0.45F)
          } else {
            MaterialTheme.colorScheme.surfaceContainer
          }
          // Keyed on the state object and the item, so the click handler is rebuilt only when
          // either of them changes, not on every recomposition.
          val clickAction = remember(selectedAccountState, item) {
            SelectAccountAction(item, selectedAccountState)
          }
          Surface(
            modifier = Modifier.clickable(onClick = clickAction),
            shape = CircleShape,
            color = background,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = null,
          ) {
            AccountItemContent(item, isSelected).invoke()
          }
        }
      }
