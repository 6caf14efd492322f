package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.AppDataRepository
import com.example.model.AgendaItem

class AgendaItemContent(
    private val items: List<AgendaItem>,
    private val repository: AppDataRepository,
    private val infoSnackbarState: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside items throws, so the lazy list must take its size from items.
        val agenda = items.get(index)
        // Actions are cached across recompositions and rebuilt only when their inputs change
        val payBillAction = remember(repository, agenda) { PayBillAction(repository, agenda, infoSnackbarState) }
        // infoSnackbarState is not a key, so a cached action keeps the state it was built
        // with.
        val toggleCompletionAction = remember(repository, agenda) { ToggleCompletionAction(repository, agenda, infoSnackbarState) }
        // There is no repository key because these two actions read only agenda.
        val showNavigationInfoAction = remember(agenda) { ShowNavigationInfoAction(agenda, infoSnackbarState) }
        val showDetailAction = remember(agenda) { ShowDetailAction(agenda, infoSnackbarState) }
        AgendaDetailCard(
            agenda,
            payBillAction,
            toggleCompletionAction,
            showNavigationInfoAction,
            showDetailAction,
        )
    }
}
