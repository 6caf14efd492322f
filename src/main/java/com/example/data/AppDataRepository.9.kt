package com.example.data

import android.content.Context
import android.net.Uri
import com.example.data.db.AgendaEntity
import com.example.data.db.AppDatabase
import com.example.model.AgendaItem
import com.example.model.AiInsightItem
import com.example.model.MultiIntentCase
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import unnamed.gf2

class AppDataRepository private constructor() {

    companion object {
        // Shared instance, created on first use
        val instance: AppDataRepository by lazy { AppDataRepository() }

        // Standard utility to format Rupiah amounts
        fun formatRupiah(amount: Long): String {
            // The Indonesian locale groups thousands with '.', so 1500000 gives "Rp1.500.000".
            val formatter = NumberFormat.getNumberInstance(Locale("id", "ID"))
            return "Rp${formatter.format(amount)}"
        }

        // Compact format for graphical elements (e.g., 2jt, 150rb)
        fun formatCompactNumber(amount: Long): String {
            return when {
                // Locale.US keeps '.' as the decimal mark so the ".00" removal matches. For
                // example, 2_000_000 gives "2jt" and 1_500_000 gives "1.50jt".
                amount >= 1_000_000_000 -> String.format(Locale.US, "%.2fM", amount / 1_000_000_000f).replace(".00", "").replace(".0M", "M")
                amount >= 1_000_000 -> String.format(Locale.US, "%.2fjt", amount / 1_000_000f).replace(".00", "").replace(".0jt", "jt")
                // Integer division truncates, so 150_999 gives "150rb". Zero and negative amounts
                // fall through to the plain digits.
                amount >= 1_000 -> "${amount / 1_000}rb"
                else -> amount.toString()
            }
        }
    }

    // Plain user activity states & metadata
    private val _userName = MutableStateFlow("Pengguna Demo")
    
    private val _userEmail = MutableStateFlow("user@mail.example")
    private val _userPhone = MutableStateFlow("+62 800-0000-0000")

    private val _isBalanceHidden = MutableStateFlow(false)
    private val _monthlyBudgetTarget = MutableStateFlow(5_000_000L) // Default monthly budget
    private val _themeMode = MutableStateFlow("system")

    private val _billReminder = MutableStateFlow(true)
    private val _agendaReminder = MutableStateFlow(true)
    private val _autoDeleteCompletedAgenda = MutableStateFlow(false)

    private val _biometricLock = MutableStateFlow(true)
    private val _demoEnabled = MutableStateFlow(true)
    private val _blockedApps = MutableStateFlow(mapOf<String, Any>())
    private val _digestIntervalHours = MutableStateFlow(12) // Default 12 hours
    private val _lastDriveSync = MutableStateFlow("Baru saja sinkron")
    private val _userApiKey = MutableStateFlow("")

    private var appContext: Context? = null
    private var database: AppDatabase? = null
    /**
     * SupervisorJob keeps one failing database or notification job from cancelling the others.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _agendas = MutableStateFlow<List<AgendaItem>>(emptyList())
    private val _insights = MutableStateFlow<AiInsightItem?>(null)
    private val _multiIntentCases = MutableStateFlow<List<MultiIntentCase>>(emptyList())

    fun setDemoData(context: android.content.Context, enabled: Boolean) {
        _demoEnabled.value = enabled
        try {
            // The seeded flag is set whether demo data is turned on or off. Preferences are
            // written before the reset, which then clears data when demo is disabled.
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("demo_enabled", enabled)
                .putBoolean("has_seeded_demo_v1", true)
                .apply()
        } catch (_: Exception) {}
        resetAllLocalData(emptyState = !enabled)
    }

    private val _appPinHash = MutableStateFlow("")
    fun setDigestInterval(context: Context, hours: Int) {
        _digestIntervalHours.value = hours
        try {
            prefsOf(context).edit().putInt("digest_interval_hours", hours).apply()
        } catch (_: Exception) {}
    }

    fun simulateIncomingNotification(sampleIndex: Int) {
        repositoryScope.launch {
            simulateIncomingNotificationJob(sampleIndex, this@AppDataRepository)
        }
    }

    fun toggleBalanceVisibility() {
        _isBalanceHidden.value = !_isBalanceHidden.value
        simpanBool("balance_hidden", _isBalanceHidden.value)
    }

    fun setThemeMode(mode: String, context: Context?) {
        _themeMode.value = mode
        // A null context changes only the in-memory theme and does not persist it.
        context?.let {
            try {
                it.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit().putString("app_theme_mode", mode).apply()
            } catch (_: Exception) {}
        }
    }

    fun updateMonthlyBudget(context: Context, targetAmount: Long) {
        _monthlyBudgetTarget.value = targetAmount
        // A failed preference write is swallowed, so the new target still holds in memory until
        // restart.
        try {
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit().putLong("monthly_budget_target", targetAmount).apply()
        } catch (_: Exception) {}
    }

    fun toggleBillReminder() {
        _billReminder.value = !_billReminder.value
        simpanBool("bill_reminder", _billReminder.value)
    }

    fun toggleAgendaReminder() {
        _agendaReminder.value = !_agendaReminder.value
        simpanBool("agenda_reminder", _agendaReminder.value)
    }

    fun toggleAutoDeleteCompletedAgenda() {
        _autoDeleteCompletedAgenda.value = !_autoDeleteCompletedAgenda.value
        simpanBool("auto_delete_completed_agenda_24h", _autoDeleteCompletedAgenda.value)
        // Clean up right away when turned on.
        if (_autoDeleteCompletedAgenda.value) cleanupCompletedAgendas()
    }

    fun toggleBiometric() {
        _biometricLock.value = !_biometricLock.value
        simpanBool("biometric_lock", _biometricLock.value)
    }

    fun unblockApp(context: Context, packageName: String) {
        // Removing a package that is not blocked leaves the map unchanged, but the map is still
        // saved.
        _blockedApps.value = _blockedApps.value - packageName
        simpanBlokirApp(context)
    }

    fun syncDrive() {
        _lastDriveSync.value = "Baru saja sinkron"
    }

    fun updateApiKey(context: Context, newKey: String) {
        // Surrounding whitespace is stripped before both the state and the preference are updated.
        // A blank key is stored as empty.
        val trimmed = newKey.trim()
        _userApiKey.value = trimmed
        try {
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
                .edit().putString("gemini_api_key", trimmed).apply()
        } catch (_: Exception) {}
    }

    fun updateUserAvatar(context: Context, sourceUri: Uri) {
        repositoryScope.launch(Dispatchers.IO) {
            updateUserAvatarJob(context, sourceUri, this@AppDataRepository)
        }
    }

    fun updateProfile(context: Context, name: String, email: String, phone: String) {
        _userName.value = name.trim()
        _userEmail.value = email.trim()
        _userPhone.value = phone.trim()
        try {
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit()
                .putString("user_name", _userName.value)
                .putString("user_email", _userEmail.value)
                .putString("user_phone", _userPhone.value)
                .apply()
        } catch (_: Exception) {}
    }

    fun toggleAgendaCompletion(agendaId: String) {
        _agendas.value = _agendas.value.map { item ->
            if (item.id == agendaId) {
                // completedAt is stamped only when an item is completed and cleared when it is
                // reopened. Auto-delete timing depends on this.
                val setCompleted = !item.isCompleted
                val updated = item.copy(
                    isCompleted = setCompleted,
                    completedAt = if (setCompleted) System.currentTimeMillis() else null
                )
                // Completing an item cancels its reminder and reopening it schedules the reminder
                // again. Before appContext is set, neither happens.
                appContext?.let { ctx ->
                    if (updated.isCompleted) {
                        AgendaReminderScheduler.cancel(ctx, updated.id)
                    } else {
                        AgendaReminderScheduler.schedule(ctx, updated)
                    }
                }
                // The in-memory list changes first and the row is written later on IO. Without a
                // database, the change lasts only in memory.
                database?.let { db ->
                    repositoryScope.launch {
                        dao(db).updateAgenda(AgendaEntity.fromModel(updated))
                    }
                }
                updated
            } else {
                item
            }
        }
        // This runs after the map so the item that was just completed is already in the list being
        // cleaned.
        cleanupCompletedAgendas()
    }

    fun updateInsight(title: String, bulletPoints: List<gf2>) {
        // The timestamp plus a random UUID keeps ids distinct even when two insights are made in
        // the same millisecond.
        val randomId = "ins-${System.currentTimeMillis()}-${UUID.randomUUID()}"
        _insights.value = AiInsightItem(
            id = randomId,
            title = title,
            bulletPoints = bulletPoints,
            date = "Baru saja",
            false
        )
    }

    fun verifyPin(pin: String): Boolean {
        // With no PIN hash stored, every PIN is rejected, including one whose hash would equal the
        // empty value.
        if (_appPinHash.value.isBlank()) return false
        return sha256(pin) == _appPinHash.value
    }

    fun updateUserPhone(context: Context, phoneStr: String) {
        // Unlike updateProfile, the phone number is stored without trimming.
        _userPhone.value = phoneStr
        try {
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit().putString("user_phone", phoneStr).apply()
        } catch (_: Exception) {}
    }

    fun toggleApproveAgenda(caseId: String) {
        // Only the matching case flips its approval. An unknown id leaves the list unchanged.
        _multiIntentCases.value = _multiIntentCases.value.map { caseItem ->
            if (caseItem.id == caseId) {
                val updatedAgenda = caseItem.agendaItem.copy(isApproved = !caseItem.agendaItem.isApproved)
                caseItem.copy(agendaItem = updatedAgenda)
            } else caseItem
        }
    }

    fun toggleApproveFinancial(caseId: String) {
        _multiIntentCases.value = _multiIntentCases.value.map { caseItem ->
            if (caseItem.id == caseId) {
                val updatedFin = caseItem.financialItem.copy(isApproved = !caseItem.financialItem.isApproved)
                caseItem.copy(financialItem = updatedFin)
            } else caseItem
        }
    }

}
