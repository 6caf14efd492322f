/*
 * A no-argument action that puts this transaction into the shared editing state when invoked.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.model.TransactionItem

internal class EditTransactionAction(
    private val transaction: TransactionItem,
    private val editingTxState: MutableState<TransactionItem?>
) : () -> Unit {
    override fun invoke() {
        editingTxState.value = transaction
    }
}
