/*
 * Renders one agenda row of a lazy list by casting items[index] to AgendaItem and passing it to
 * AgendaDetailCard with five click actions. Each action is remembered per item, and the two
 * repository-backed ones also per repository, so recomposition reuses the same action objects
 * until those inputs change.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.AppDataRepository
import com.example.model.AgendaItem

class HistoryAgendaItemContent(
    private val items: List<Any?>,
    private val repository: AppDataRepository,
    private val infoSnackbarState: MutableState<String?>,
    private val editingAgendaState: MutableState<AgendaItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // If the entry at index is not an AgendaItem, this cast throws ClassCastException.
        val item = items[index] as AgendaItem
        AgendaDetailCard(
            item,
            remember(repository, item) { HistoryPayBillAction(repository, item, infoSnackbarState) },
            remember(repository, item) { ToggleAgendaCompletionAction(repository, item, infoSnackbarState) },
            remember(item) { NavigateToAgendaLocationAction(item, infoSnackbarState) },
            remember(item) { ShowAgendaDetailAction(item, infoSnackbarState) },
            remember(item) { EditAgendaAction(item, editingAgendaState) }
        )
    }
}
