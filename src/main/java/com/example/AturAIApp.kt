/*
 * Builds the whole app UI from one repository: a PIN gate first, then either a full-screen modal
 * or a scaffold with a per-tab top bar, a bottom navigation bar and the active tab's screen.
 * Navigation runs on a few pieces of local state: current tab, active modal, history filter, AI
 * start mode and dialog flags. Child screens change that state only through the lambdas passed to
 * them. Repository flows are collected as Compose state, so a new pending count, notification list
 * or PIN hash recomposes this tree. A notification request flag and the hardware back button feed
 * into the same tab and modal state.
 */
package com.example

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.example.data.AppDataRepository
import com.example.ui.components.AiChatBalloonDialog
import com.example.ui.components.AppTab
import com.example.ui.components.AturAIBottomNavBar
import com.example.ui.components.FloatingVoiceAssistantBar
import com.example.ui.components.MainTabTopBar
import com.example.ui.components.NotificationAuditDialog
import com.example.ui.screens.AddAgendaScreen
import com.example.ui.screens.AddTransactionScreen
import com.example.ui.screens.AgendaScreen
import com.example.ui.screens.AiAssistantScreen
import com.example.ui.screens.FinanceScreen
import com.example.ui.screens.HistoryScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.PinLockScreen
import com.example.ui.screens.ProfileScreen
import com.example.ui.screens.ScannerScreen

/**
 * Every screen, dialog and overlay gets this same repository, so all of them read and write one
 * shared data source.
 */
@Composable
fun AturAIApp(repository: AppDataRepository) {
    // Read once here because the Toast callback in the voice overlay runs outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    // Used only as a badge count in the top bar; each new value from the repository recomposes the
    // bar.
    val pendingCount by repository.pendingCount.collectAsState()
    // Only the size of this list is used, as the notification count in every tab's top bar.
    val notificationLogs by repository.notificationLogs.collectAsState()

    // These use plain remember, so the tab, modal, filter, mode and dialog flags go back to their
    // defaults when the activity is recreated, unlike the unlock flag further down.
    var currentTab by remember { mutableStateOf(AppTab.BERANDA) }
    var activeModal by remember { mutableStateOf(ActiveModal.NONE) }
    // Handed to HistoryScreen as initialFilter. The callbacks below set it to "TRANSAKSI",
    // "NOTIFIKASI" or "AGENDA", and paths that do not set it leave the previous value in place.
    var historyFilter by remember { mutableStateOf("TRANSAKSI") }
    // Holds either "AUDIT" or "CHAT" in this file and is passed to AiAssistantScreen as
    // initialMode whenever the assistant tab is shown.
    var aiInitialMode by remember { mutableStateOf("AUDIT") }
    var showNotificationAudit by remember { mutableStateOf(false) }
    var showAiChatBalloon by remember { mutableStateOf(false) }

    // Gerbang PIN: muncul kalau PIN sudah diatur.
    val pinHash by repository.appPinHash.collectAsState()
    // rememberSaveable keeps the unlocked state across configuration changes, so rotating the
    // device does not ask for the PIN again. ProfileScreen's onLock is the only path here that
    // sets it back to false.
    var sudahBukaKunci by rememberSaveable { mutableStateOf(false) }
    // A blank hash skips the gate entirely. A non-blank hash keeps PinLockScreen up until it
    // reports success through onVerified.
    if (pinHash.isNotBlank() && !sudahBukaKunci) {
        PinLockScreen(repository = repository, onVerified = { sudahBukaKunci = true })
        // Returning early means nothing below is composed while locked: no effect, no back handler
        // and no scaffold. The state declared above survives because its remember calls run before
        // this point.
        return
    }

    // Notifikasi "Tinjau": pindah ke Dasbor AI mode Audit.
    val minta by BukaTinjau.minta.collectAsState()
    // The effect is keyed on the flag, so it reruns each time the flag changes. The flag is only
    // collected after unlocking, so a request raised while locked is acted on right after the PIN
    // is accepted.
    LaunchedEffect(minta) {
        if (minta) {
            // AUDIT is set before the tab switch, so AiAssistantScreen receives audit mode on the
            // composition this request triggers.
            aiInitialMode = "AUDIT"
            currentTab = AppTab.AI_ASSISTANT
            // Resetting the flag consumes the request. Without it, a later true would not change
            // the key and would not rerun this effect.
            BukaTinjau.minta.value = false
        }
    }

    // Hardware Back handler
    val shouldEnableBackHandler = activeModal != ActiveModal.NONE || currentTab != AppTab.BERANDA
    // The handler is enabled only when there is something to undo; on the home tab with no modal
    // open, the system handles back itself. Example: on the finance tab with the add-transaction
    // form open, the first back closes the form, the second returns to home, and the third goes to
    // the system.
    BackHandler(enabled = shouldEnableBackHandler) {
        // The modal is checked first, so back always closes an open modal, including the voice
        // overlay, before it changes the tab.
        if (activeModal != ActiveModal.NONE) {
            activeModal = ActiveModal.NONE
        } else if (currentTab != AppTab.BERANDA) {
            currentTab = AppTab.BERANDA
        }
    }

    // The modal values matched here replace the whole scaffold, so the top and bottom bars
    // disappear while one is open. Every other value, including NONE and SCANNER_VOICE, falls to
    // the scaffold branch.
    when (activeModal) {
        ActiveModal.ADD_TRANSACTION -> {
            // Its scanner action swaps this modal straight for SCANNER, so backing out of the
            // scanner returns to the current tab, not to this form.
            AddTransactionScreen(
                repository = repository,
                onBack = { activeModal = ActiveModal.NONE },
                onOpenScanner = { activeModal = ActiveModal.SCANNER }
            )
        }
        ActiveModal.ADD_AGENDA -> {
            // Closing the form only clears the modal; the tab is unchanged from when the form was
            // opened.
            AddAgendaScreen(
                repository = repository,
                onBack = { activeModal = ActiveModal.NONE }
            )
        }
        ActiveModal.SCANNER -> {
            // Opened by the scanner actions of the home, finance, history and assistant screens;
            // closing it sets the modal back to NONE.
            ScannerScreen(
                repository = repository,
                isScanner = false,
                onBack = { activeModal = ActiveModal.NONE }
            )
        }
        // This differs from the SCANNER modal only by agendaMode = true, and it is reached from the
        // agenda tab's scanner action.
        ActiveModal.SCANNER_AGENDA -> {
            // Closing it clears the modal, which returns to the agenda tab because the tab does
            // not change while a modal is open.
            ScannerScreen(
                repository = repository,
                isScanner = false,
                agendaMode = true,
                onBack = { activeModal = ActiveModal.NONE }
            )
        }
        else -> {
            // The Scaffold supplies paddingValues sized by its top and bottom bars, and the
            // content Box below applies them itself.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = {
                    when (currentTab) {
                        // Each tab builds its own top bar with identical callbacks. Only the
                        // title, subtitle and the profile tab's empty fab action differ, so any
                        // change to alert or notification routing must be made in all six
                        // branches.
                        AppTab.BERANDA -> MainTabTopBar(
                            title = "AturAI",
                            subtitle = "Beranda",
                            pendingCount = pendingCount,
                            notificationCount = notificationLogs.size,
                            onOpenAlerts = {
                                aiInitialMode = "AUDIT"
                                currentTab = AppTab.AI_ASSISTANT
                            },
                            onOpenNotifications = {
                                historyFilter = "NOTIFIKASI"
                                currentTab = AppTab.RIWAYAT
                            },
                            onFabClick = {
                                currentTab = AppTab.PROFIL
                            }
                        )
                        // Alerts from here set AUDIT mode and switch to the assistant tab, the
                        // same as from every other tab.
                        AppTab.KEUANGAN -> MainTabTopBar(
                            title = "AturAI Finance",
                            subtitle = "Keuangan",
                            pendingCount = pendingCount,
                            notificationCount = notificationLogs.size,
                            onOpenAlerts = {
                                aiInitialMode = "AUDIT"
                                currentTab = AppTab.AI_ASSISTANT
                            },
                            onOpenNotifications = {
                                historyFilter = "NOTIFIKASI"
                                currentTab = AppTab.RIWAYAT
                            },
                            onFabClick = {
                                currentTab = AppTab.PROFIL
                            }
                        )
                        AppTab.AGENDA -> MainTabTopBar(
                            title = "AturAI Executive",
                            subtitle = "Agenda",
                            pendingCount = pendingCount,
                            notificationCount = notificationLogs.size,
                            onOpenAlerts = {
                                aiInitialMode = "AUDIT"
                                currentTab = AppTab.AI_ASSISTANT
                            },
                            onOpenNotifications = {
                                historyFilter = "NOTIFIKASI"
                                currentTab = AppTab.RIWAYAT
                            },
                            onFabClick = {
                                currentTab = AppTab.PROFIL
                            }
                        )
                        // Opening notifications from here keeps the history tab and only switches
                        // its filter to "NOTIFIKASI".
                        AppTab.RIWAYAT -> MainTabTopBar(
                            title = "AturAI History",
                            subtitle = "Riwayat",
                            pendingCount = pendingCount,
                            notificationCount = notificationLogs.size,
                            onOpenAlerts = {
                                aiInitialMode = "AUDIT"
                                currentTab = AppTab.AI_ASSISTANT
                            },
                            onOpenNotifications = {
                                historyFilter = "NOTIFIKASI"
                                currentTab = AppTab.RIWAYAT
                            },
                            onFabClick = {
                                currentTab = AppTab.PROFIL
                            }
                        )
                        // Opening alerts from here sets aiInitialMode back to "AUDIT"; the tab
                        // itself does not change.
                        AppTab.AI_ASSISTANT -> MainTabTopBar(
                            title = "AturAI Intelligence",
                            subtitle = "AI Assistant",
                            pendingCount = pendingCount,
                            notificationCount = notificationLogs.size,
                            onOpenAlerts = {
                                aiInitialMode = "AUDIT"
                                currentTab = AppTab.AI_ASSISTANT
                            },
                            onOpenNotifications = {
                                historyFilter = "NOTIFIKASI"
                                currentTab = AppTab.RIWAYAT
                            },
                            onFabClick = {
                                currentTab = AppTab.PROFIL
                            }
                        )
                        // The fab action does nothing because every other tab's fab already leads
                        // to this profile tab.
                        AppTab.PROFIL -> MainTabTopBar(
                            title = "AturAI Account",
                            subtitle = "Profil & Pengaturan",
                            pendingCount = pendingCount,
                            notificationCount = notificationLogs.size,
                            onOpenAlerts = {
                                aiInitialMode = "AUDIT"
                                currentTab = AppTab.AI_ASSISTANT
                            },
                            onOpenNotifications = {
                                historyFilter = "NOTIFIKASI"
                                currentTab = AppTab.RIWAYAT
                            },
                            onFabClick = {
                                // Tidak ada aksi khusus di tab profil
                            }
                        )
                    }
                },
                bottomBar = {
                    AturAIBottomNavBar(
                        currentTab = currentTab,
                        onTabSelected = { currentTab = it }
                    )
                }
            ) { paddingValues ->
                // Saat keyboard terbuka, padding bawah Scaffold tidak dipakai
                val imeInsets = WindowInsets.ime
                val density = LocalDensity.current
                // The keyboard inset is converted from pixels to dp, and any positive height drops
                // the Scaffold's bottom padding. Example: a 300 px keyboard at density 2.0 is 150
                // dp, so the bottom padding becomes 0 dp. With the keyboard closed the inset is 0
                // dp, and the bottom bar's padding is used.
                val bottomPadding = if (with(density) { imeInsets.getBottom(density).toDp() } <= 0.dp) {
                    paddingValues.calculateBottomPadding()
                } else {
                    0.dp
                }
                // Only top and bottom padding are applied; the start and end values in
                // paddingValues are ignored. This Box is also the alignment parent for the voice
                // overlay.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = paddingValues.calculateTopPadding(), bottom = bottomPadding)
                ) {
                    // Lalu masukkan layar utama di dalamnya
                    when (currentTab) {
                        // Home's callbacks reach finance, agenda, history with the TRANSAKSI
                        // filter, the assistant in AUDIT or CHAT mode, every modal and the
                        // notification audit dialog.
                        AppTab.BERANDA -> HomeScreen(
                            repository = repository,
                            onOpenNotificationAudit = {
                                showNotificationAudit = true
                            },
                            onOpenFinance = {
                                currentTab = AppTab.KEUANGAN
                            },
                            onOpenAgenda = {
                                currentTab = AppTab.AGENDA
                            },
                            onOpenAddTransaction = {
                                activeModal = ActiveModal.ADD_TRANSACTION
                            },
                            onOpenAddAgenda = {
                                activeModal = ActiveModal.ADD_AGENDA
                            },
                            onOpenScanner = {
                                activeModal = ActiveModal.SCANNER
                            },
                            onOpenVoice = {
                                activeModal = ActiveModal.SCANNER_VOICE
                            },
                            onOpenAlerts = {
                                aiInitialMode = "AUDIT"
                                currentTab = AppTab.AI_ASSISTANT
                            },
                            onOpenTransactionHistory = {
                                historyFilter = "TRANSAKSI"
                                currentTab = AppTab.RIWAYAT
                            },
                            onOpenChat = {
                                aiInitialMode = "CHAT"
                                currentTab = AppTab.AI_ASSISTANT
                            }
                        )
                        // onOpenHistory does not set historyFilter, so the history tab opens with
                        // whichever filter was last set. On first start that filter is TRANSAKSI.
                        AppTab.KEUANGAN -> FinanceScreen(
                            repository = repository,
                            onOpenAddTransaction = {
                                activeModal = ActiveModal.ADD_TRANSACTION
                            },
                            onOpenScanner = {
                                activeModal = ActiveModal.SCANNER
                            },
                            onOpenVoice = {
                                activeModal = ActiveModal.SCANNER_VOICE
                            },
                            onOpenHistory = {
                                currentTab = AppTab.RIWAYAT
                            }
                        )
                        // Its scanner opens SCANNER_AGENDA rather than SCANNER, and its history
                        // action opens history with the AGENDA filter.
                        AppTab.AGENDA -> AgendaScreen(
                            repository = repository,
                            onOpenAddAgenda = {
                                activeModal = ActiveModal.ADD_AGENDA
                            },
                            onOpenScanner = {
                                activeModal = ActiveModal.SCANNER_AGENDA
                            },
                            onOpenVoice = {
                                activeModal = ActiveModal.SCANNER_VOICE
                            },
                            onOpenHistory = {
                                historyFilter = "AGENDA"
                                currentTab = AppTab.RIWAYAT
                            }
                        )
                        // Receives historyFilter on every recomposition. Its callbacks only open
                        // modals and never change the tab.
                        AppTab.RIWAYAT -> HistoryScreen(
                            repository = repository,
                            onOpenAddTransaction = {
                                activeModal = ActiveModal.ADD_TRANSACTION
                            },
                            onOpenAddAgenda = {
                                activeModal = ActiveModal.ADD_AGENDA
                            },
                            onOpenScanner = {
                                activeModal = ActiveModal.SCANNER
                            },
                            onOpenVoice = {
                                activeModal = ActiveModal.SCANNER_VOICE
                            },
                            initialFilter = historyFilter
                        )
                        // Receives aiInitialMode. The scanner and voice callbacks open modals
                        // without leaving this tab.
                        AppTab.AI_ASSISTANT -> AiAssistantScreen(
                            repository = repository,
                            onOpenScanner = {
                                activeModal = ActiveModal.SCANNER
                            },
                            onOpenVoice = {
                                activeModal = ActiveModal.SCANNER_VOICE
                            },
                            initialMode = aiInitialMode
                        )
                        // onLock clears the unlock flag. On the next recomposition the gate at the
                        // top returns early and shows PinLockScreen again, but only if a PIN hash
                        // is set.
                        AppTab.PROFIL -> ProfileScreen(
                            repository = repository,
                            onOpenFinance = {
                                currentTab = AppTab.KEUANGAN
                            },
                            onOpenAgenda = {
                                currentTab = AppTab.AGENDA
                            },
                            onLock = {
                                sudahBukaKunci = false
                            }
                        )
                    }

                    // Overlay Voice Assistant Floating Bar (diletakkan di atas layar aktif)
                    if (activeModal == ActiveModal.SCANNER_VOICE) {
                        // Drawn after the tab screen inside the same Box, so it sits on top of it
                        // at the bottom center while the scaffold stays visible. Dismissing it
                        // clears the modal, and back does the same through the handler above.
                        FloatingVoiceAssistantBar(
                            repository = repository,
                            onDismiss = {
                                activeModal = ActiveModal.NONE
                            },
                            onShowMessage = { message ->
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                            },
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 8.dp)
                        )
                    }
                }
            }

            // Placed outside the Scaffold but inside the else branch, so the dialog is not
            // composed while a full-screen modal is open. Its flag survives, so it shows again
            // once that modal closes.
            if (showNotificationAudit) {
                NotificationAuditDialog(
                    repository = repository,
                    onDismiss = { showNotificationAudit = false }
                )
            }

            if (showAiChatBalloon) {
                // Its audit action switches to the assistant tab and leaves aiInitialMode as it
                // was. Its chat action opens the voice overlay over the current tab.
                AiChatBalloonDialog(
                    repository = repository,
                    onDismiss = { showAiChatBalloon = false },
                    onOpenAuditModal = {
                        currentTab = AppTab.AI_ASSISTANT
                    },
                    onOpenChatModal = {
                        activeModal = ActiveModal.SCANNER_VOICE
                    }
                )
            }
        }
    }
}
