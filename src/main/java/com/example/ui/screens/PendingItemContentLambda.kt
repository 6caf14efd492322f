package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.model.NotificationLogItem

/**
 * Renders the pending log item at an index as a review card; all six callbacks are passed through
 * unchanged.
 */
private class PendingItemContentLambda(
    private val items: List<NotificationLogItem>,
    private val onApprove: (NotificationLogItem, String, String, String, String) -> Unit,
    private val onApproveAgenda: (NotificationLogItem, String, String, String, String) -> Unit,
    private val checkConflict: (String, String, String) -> Boolean,
    private val onIgnore: (NotificationLogItem) -> Unit,
    private val onBlock: (String, String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(@Suppress("UNUSED_PARAMETER") p1: LazyItemScope, p2: Int) {
        // An index outside items throws here, before the card is built.
        val item = items[p2]
        PendingReviewCard(
            item,
            onApprove,
            onApproveAgenda,
            checkConflict,
            onIgnore,
            onBlock
        )
    }
}
