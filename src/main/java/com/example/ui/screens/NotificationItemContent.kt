/*
 * Renders one notification-log row. It casts items[index] to NotificationLogItem and checks
 * whether the item's package is a key of the blocked-apps map. It then hands the item, that flag
 * and a remembered block action to NotifHistoryCard.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.AppDataRepository
import com.example.model.NotificationLogItem

class NotificationItemContent(
    private val items: List<Any?>,
    private val repository: AppDataRepository,
    private val context: Context,
    private val blockedAppsState: State<Map<String, *>>,
    private val infoSnackbarState: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as NotificationLogItem
        // Reading blockedAppsState.value here subscribes the row to that state, so a changed
        // blocked map recomposes it with a fresh isBlocked.
        val isBlocked = blockedAppsState.value.containsKey(item.packageName)
        NotifHistoryCard(
            item,
            isBlocked,
            remember(repository, context, item) { BlockAppAction(repository, context, item, infoSnackbarState) }
        )
    }
}
