/*
 * Draws the bold emerald text of an amount chip with 12 dp of padding at the sides and 6 dp above
 * and below, which sets the chip's size inside the circle-shaped Surface of the amount row.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.primaryEmerald

internal class AmountChipLabel(private val label: String) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
          Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = primaryEmerald,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
          )
        }
      }
