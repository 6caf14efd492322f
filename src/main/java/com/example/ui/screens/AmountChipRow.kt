/*
 * Renders one preset amount in a lazy list as a clickable pill showing its label. A tap adds the
 * pair's Long amount to the running nominal and rewrites the input text to match, so both states
 * are shared by every chip and by the amount field.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.primaryFixed

class AmountChipRow(private val items: List<Pair<Long, String>>, private val nominalState: MutableLongState, private val nominalTextState: MutableState<String>) : @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        override fun invoke(scope: LazyItemScope, index: Int) {
          val amount = items[index].first
          val label = items[index].second
          val background: Color = primaryFixed.copy(alpha = 0.35F)
          // Keyed only on the amount. A tap on a 50000 chip while the nominal is 20000 leaves
          // 70000 in the state and "70000" in the text.
          val clickAction = remember(amount) { AddAmountAction(amount, nominalState, nominalTextState) }
          Surface(
            modifier = Modifier.clickable(onClick = clickAction),
            shape = CircleShape,
            color = background,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = null,
          ) {
            AmountChipLabel(label).invoke()
          }
        }
      }
