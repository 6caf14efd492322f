/*
 * Renders one notification log row by taking the item at index and handing a card callbacks that
 * approve or ignore it by id, or block its app through the repository.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.AppDataRepository
import com.example.model.NotificationLogItem

/** Content of one row in the notification log list, wiring the card actions to the repository. */
@Composable
internal fun LazyItemScope.NotificationLogItemContent(
    index: Int,
    items: List<NotificationLogItem>,
    repository: AppDataRepository,
    context: Context,
) {
    // An index outside items' bounds throws here.
    val item = items[index]
    // Each callback captures this row's item, so actions target its id and package.
    NotificationLogCard(item = item, repository = repository, onApprove = { kind, amount, category, account ->
        repository.approvePending(item.id, kind, amount, category, account)
    }, onIgnore = { repository.ignorePending(item.id) }, onBlockApp = {
        repository.blockApp(context, item.packageName, item.appName)
    })
}
