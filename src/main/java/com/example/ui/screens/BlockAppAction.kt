/*
 * A no-argument action that blocks the logged notification's app through the repository by package
 * name and app name, then posts a confirmation to the shared snackbar state.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.AppDataRepository
import com.example.model.NotificationLogItem

internal class BlockAppAction(
    private val repository: AppDataRepository,
    private val context: Context,
    private val log: NotificationLogItem,
    private val infoSnackbarState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        repository.blockApp(context, log.packageName, log.appName)
        // This is set only after blockApp returns, so if that call throws, no confirmation
        // appears.
        infoSnackbarState.value = "Aplikasi ${log.appName} berhasil diblokir dari pembacaan AI!"
    }
}
