/*
 * Draws one reminder option's label text, with styling that depends on whether the option is
 * selected, inside 10 by 5 padding.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.PrimaryEmerald

internal class ReminderOptionLabel(
    private val isSelected: Boolean,
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        val style: TextStyle = MaterialTheme.typography.labelSmall
        // Selected and unselected colors come from different sources: the accent for the selected
        // case, and otherwise onSurfaceVariant of the current color scheme.
        val color: Color
        if (isSelected) {
            color = PrimaryEmerald
        } else {
            color = MaterialTheme.colorScheme.onSurfaceVariant
        }
        // The selected weight is Bold and the unselected weight is Medium, following the color in the
        // branch above.
        val fontWeight: FontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        Text(
            label,
            Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color,
            fontWeight = fontWeight,
            style = style,
        )
    }
}
