package io.github.quatetix.mail

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MailModel(application: Application) : AndroidViewModel(application) {
    /**
     * Confirmation is required until a snapshot says otherwise.
     */
    val confirmTrash: Boolean get() = snapshot?.confirmTrash ?: true

    fun trashConfirmation(enabled: Boolean) {
        // One save at a time; the flag is cleared in finally, even on failure.
        if (trashPreferenceSaving) return
        trashPreferenceSaving = true
        viewModelScope.launch {
            try {
                local(command("trash_confirmation", "enabled" to enabled))
                // Updates the local copy so confirmTrash reflects the choice before refresh
                // finishes. A null snapshot stays null.
                snapshot = snapshot?.let { MailSnapshot(it.json.copy().put("confirm_trash", enabled)) }
                refresh()
            } catch (source: Exception) { failure(source) }
            finally { trashPreferenceSaving = false }
        }
    }

    fun requestTrash(targets: List<MailRow>, fromSwipe: Boolean = false): Boolean {
        if (targets.isEmpty() || targets.any(MailRow::online)) return false
        // Refused while a confirmation is pending or other work runs; false tells the caller
        // nothing was queued.
        if (pendingTrash.isNotEmpty() || trashPreferenceSaving || sync.state.value.active || operationsPending) return false
        val distinctTargets = targets.distinctBy(MailRow::identity)
        // Swiped identities are kept so cancelTrash can take them back out.
        if (fromSwipe) swipedTrashRows = swipedTrashRows + distinctTargets.map(MailRow::identity)
        if (confirmTrash) pendingTrash = distinctTargets else action("trash", distinctTargets)
        return true
    }

    fun cancelTrash() {
        swipedTrashRows = swipedTrashRows - pendingTrash.map(MailRow::identity).toSet()
        pendingTrash = emptyList()
    }

    fun confirmPendingTrash() {
        if (sync.state.value.active || operationsPending) return
        val targets = pendingTrash
        // Emptied before acting so a repeated confirm cannot trash the same rows twice. An early
        // return above leaves them pending.
        pendingTrash = emptyList()
        action("trash", targets)
    }

    var swipeLeft by mutableStateOf(SwipeAction.Banner)
        private set
    var swipeRight by mutableStateOf(SwipeAction.Trash)
        private set
    var backgroundMinutes by mutableStateOf(0)
        private set
    var notificationsEnabled by mutableStateOf(false)
        private set
    var notificationPreviews by mutableStateOf(false)
        private set
    var notificationsAllowed by mutableStateOf(false)
        private set
    var backgroundRestricted by mutableStateOf(true)
        private set
    var batteryOptimized by mutableStateOf(true)
        private set

    fun notificationPermissionChanged() {
        notificationsAllowed = MailNotifications.allowed(getApplication())
        backgroundRestricted = androidBackgroundRestricted(getApplication())
        batteryOptimized = androidBatteryOptimized(getApplication())
    }

    fun notifications(enabled: Boolean) {
        notificationsEnabled = enabled
        sync.preferences.edit().putBoolean("notifications", enabled).apply()
        if (!enabled) MailNotifications.clear(getApplication())
        viewModelScope.launch { sync.notificationState() }
    }

    fun notificationPreview(enabled: Boolean) {
        notificationPreviews = enabled
        sync.preferences.edit().putBoolean("notification-previews", enabled).apply()
    }

    private var syncStarting by mutableStateOf(false)
    val operationsPending: Boolean
        get() = syncStarting || foregroundRunning || actionRunning || idleRefreshing
    private var foregroundRunning by mutableStateOf(false)
    var automaticEnabled by mutableStateOf(true)
        private set
    var imapIdle by mutableStateOf(true)
        private set
    private val accountIdleChoices = mutableStateMapOf<String, Boolean>()
    private var idleRefreshing by mutableStateOf(false)
    private val idleChanges = linkedSetOf<String>()
    private val idle = MailIdle(application) {
        viewModelScope.launch {
            idleRefreshing = true
            val activity = MailActivity(scope = "idle", left = foregroundOperation)
            sync.publish(activity)
            try {
                withContext(Dispatchers.IO) {
                    // Copying and clearing in one step means changes that arrive during this sync
                    // wait for the next round.
                    val changed = idleChanges.toList().also(idleChanges::clear)
                    // Only IMAP idle accounts with a stored choice that is not false qualify, so
                    // accounts with no stored choice are skipped here even though
                    // accountIdleEnabled reports true for them. With no queued changes, only
                    // accounts explicitly set true sync; otherwise only the changed ones.
                    val active = snapshot?.accounts?.asSequence()
                        ?.filter(MailAccount::idle)
                        ?.filter { it.id in accountIdleChoices }
                        ?.filter { accountIdleChoices[it.id] != false }
                        ?.filter { if (changed.isEmpty()) accountIdleChoices[it.id] == true else it.id in changed }
                        ?.map { it.id }
                        ?.toSet()
                        .orEmpty()
                    if (active.isNotEmpty()) {
                        local(syncAccounts(active))
                        unreachableBackendRetry = 0
                    }
                }
                refresh()
            } catch (source: Exception) {
                // Network failures retry every 5 seconds, at most 6 times in a row, re-queuing
                // accounts idle reports as changed. A sync that reaches the backend resets the
                // count.
                if (isNetworkFailure(source) && unreachableBackendRetry < 6) {
                    unreachableBackendRetry += 1
                    launch {
                        delay(5_000)
                        idleChanges += idle.state.value.filterValues { it == "changed" }.keys
                        updateIdle()
                    }
                } else {
                    failure(source)
                }
            }
            finally {
                idleRefreshing = false
                // Clears the activity only if nothing newer has replaced it.
                if (sync.state.value == activity) sync.publish(MailActivity())
            }
        }
    }

    val automatic: Boolean get() = automaticEnabled
    fun accountIdleEnabled(account: String) = accountIdleChoices[account] ?: true
    fun accountIdleEnabled(account: MailAccount, enabled: Boolean) {
        if (account.protocol != "imap") return
        accountIdleChoices[account.id] = enabled
        sync.preferences.edit().putBoolean("imap-idle-account:${account.id}", enabled).apply()
        if (!enabled) idleChanges.remove(account.id)
        updateIdle()
    }
    val idleState: StateFlow<Map<String, String>> get() = idle.state
    private var visible = false
    private var networkGeneration = 0L

    internal fun updateIdle() {
        idle.update(
            snapshot?.accounts.orEmpty(),
            visible && automatic && imapIdle,
            sync.online(),
            networkGeneration,
            // Accounts whose IMAP idle was switched off explicitly.
            accountIdleChoices.filterValues { !it }.keys,
        )
    }

    fun visibility(started: Boolean) {
        visible = started
        if (!started) idleChanges.clear()
        updateIdle()
    }

    fun networkChanged() {
        // Each network change passes idle a new generation, even when sync.online() is unchanged.
        networkGeneration += 1
        updateIdle()
        if (visible) foreground()
    }
    fun idleEnabled(enabled: Boolean) {
        imapIdle = enabled
        sync.preferences.edit().putBoolean("imap-idle", enabled).apply()
        updateIdle()
    }
}
