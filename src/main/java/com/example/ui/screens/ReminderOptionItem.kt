/*
 * Builds the body for one index of a list of reminder chips. It reads the short option at that
 * index and maps it to the full reminder text. That text is then checked against the current
 * reminder to decide whether the chip is selected. Selection sets the chip tint and the
 * ReminderOptionLabel content. A remembered ReminderOptionClick, given to clickable, writes the full
 * text back into the shared reminder state.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.ui.theme.PrimaryFixed

class ReminderOptionItem(
    private val items: List<*>,
    private val reminderState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items must be Strings; any other element type throws ClassCastException.
        val option = items[index] as String
        // Short chip label to the full reminder text
        val fullOption: String = when (option) {
            "1 Jam" -> "1 Jam Sebelum"
            "2 Jam" -> "2 Jam Sebelum"
            "15 Mnt" -> "15 Menit Sebelum"
            "30 Mnt" -> "30 Menit Sebelum"
            "H-1 (1 Hari)" -> "H-1 (1 Hari Sebelum \u2022 09:00 WIB)"
            else -> "H-3 (3 Hari Sebelum \u2022 09:00 WIB)"
        }
        // The when's else branch catches every option not listed, so any other label, not just
        // "H-3", maps to the H-3 text.
        val isSelected: Boolean = reminderState.value == fullOption
        val tint: Color
        if (isSelected) {
            tint = PrimaryFixed.copy(alpha = 0.45f)
        } else {
            tint = MaterialTheme.colorScheme.surfaceContainer
        }
        // Click handler remembered per full option
        // A new fullOption builds a new handler;
        // otherwise the stored instance is reused across recompositions.
        val onSelect = remember(fullOption) { ReminderOptionClick(fullOption, reminderState) }
        Surface(
            Modifier.clickable(onClick = onSelect),
            CircleShape,
            tint,
        ) {
            ReminderOptionLabel(isSelected, option)()
        }
    }
}
