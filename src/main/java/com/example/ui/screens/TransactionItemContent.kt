/*
 * Renders one transaction row by casting items[index] to TransactionItem and giving
 * TransactionCardItem an edit action that stores that transaction in the shared editing state.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.model.TransactionItem

class TransactionItemContent(
    private val items: List<Any?>,
    private val editingTxState: MutableState<TransactionItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // If the entry at index is not a TransactionItem, this cast throws ClassCastException.
        val tx = items[index] as TransactionItem
        // The action is recreated only when tx changes, not when editingTxState does.
        TransactionCardItem(
            tx,
            remember(tx) { EditTransactionAction(tx, editingTxState) }
        )
    }
}
