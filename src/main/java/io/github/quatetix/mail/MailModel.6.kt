package io.github.quatetix.mail

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Complete mail runtime state and synchronization lifecycle. */
internal class MailModel(
    application: Application,
    val sync: MailSync,
    private val scheduleChecks: (Boolean, Int) -> Unit,
    private val idleChanges: LinkedHashSet<String>,
) : AndroidViewModel(application) {

    fun synchronize(
        folder: Boolean = false,
        background: Boolean = false,
        pull: Boolean = false,
    ) {
        // Any sync, action or idle refresh in progress makes this call a no-op rather than queuing
        // it.
        if (syncStarting || actionRunning || idleRefreshing) return
        // Precedence reads as (pull && screen == "messages") || folder, so a folder request always
        // targets the current view.
        val target = if (pull && screen == "messages" || folder) currentView else null
        // A pull syncs everything only when it has no target or the target has no folder.
        val all = pull && target?.folder == null
        if (pull) pullRefreshing = true
        syncStarting = true
        viewModelScope.launch {
            val started = SystemClock.elapsedRealtime()
            var failure: Throwable? = null
            // Runs beside the sync so refresh can fire while it is in progress; it is cancelled in
            // finally.
            val monitor = launch { monitor(::refresh) }
            try {
                // Wait until running sync activity and foreground work have finished.
                while ((sync.state.value as MailActivity).active || foregroundRunning) {
                    kotlinx.coroutines.delay(100)
                }
                sync.synchronize(target, background, all)
                refresh()
            } catch (exception: Exception) {
                failure(exception); refresh()
            } catch (throwable: Throwable) { failure = throwable }
            finally {
                monitor.cancel()
                // Keeps the pull indicator visible for at least 400 ms. If the sync took 150 ms,
                // this waits 250 ms; if it took 600 ms, it waits 0.
                if (pull) kotlinx.coroutines.delay(
                    (400 -
                        (SystemClock.elapsedRealtime() - started)).coerceAtLeast(0L),
                )
                pullRefreshing = false; syncStarting = false
            }
            failure?.let { throw it }
        }
    }

    fun automatic(enabled: Boolean) {
        automaticEnabled = enabled
        sync.preferences.edit().putBoolean("automatic", enabled).apply()
        scheduleChecks(enabled, backgroundMinutes)
        // Pending idle changes are dropped while automatic refresh is off.
        if (!enabled) idleChanges.clear()
        updateIdle()
    }
    fun background(minutes: Int) {
        // An interval outside BACKGROUND_INTERVALS throws before anything is stored or
        // rescheduled.
        require(minutes in BACKGROUND_INTERVALS)
        backgroundMinutes = minutes
        sync.preferences.edit().putInt("background-minutes", minutes).apply()
        scheduleChecks(automatic, minutes)
    }
    /** Set and persist the swipe action for one side. */
    fun swipe(side: String, action: SwipeAction) {
        require(side == "left" || side == "right")
        if (side == "left") swipeLeft = action else swipeRight = action
        sync.preferences.edit().putString("swipe-$side", action.name).apply()
    }
    fun foreground() {
        if (!sync.online() ||
            (sync.state.value as MailActivity).active ||
            operationsPending
        ) return
        // While this is set, synchronize waits in its polling loop.
        foregroundRunning = true
        viewModelScope.launch {
            var failure: Throwable? = null
            try {
                sync.deliverOutbox()
                if (automatic && snapshot?.accounts?.any(MailAccount::enabled) == true) {
                    sync.synchronize(automatic = true)
                }
                refresh()
            } catch (exception: Exception) {
                failure(exception); refresh()
            } catch (throwable: Throwable) { failure = throwable }
            finally {
                foregroundRunning = false
            }
            failure?.let { throw it }
        }
    }
    fun action(
        op: String,
        targets: List<MailRow>,
        seen: Boolean? = null,
        starred: Boolean? = null,
        destination: String? = null,
    ) {
        // Skip the batch when any of its rows is online.
        if (targets.any(MailRow::online) || targets.isEmpty() ||
            (sync.state.value as MailActivity).active || operationsPending
        ) return
        actionRunning = true
        actionRows = targets.map(MailRow::identity).toSet()
        // Branch order matters: trash and move come before starred, and starred before seen. A
        // null or false seen gives "Marking unread".
        actionLabel = when {
            op == "trash" -> "Moving to Trash"
            op == "move" -> "Moving"
            starred != null -> if (starred) "Flagging" else "Unflagging"
            seen == true -> "Marking read"
            else -> "Marking unread"
        }
        viewModelScope.launch {
            performAction(op, seen, starred, targets, destination)
        }
    }
}
