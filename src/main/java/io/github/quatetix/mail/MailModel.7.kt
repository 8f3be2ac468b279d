package io.github.quatetix.mail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// The view model's actions that start background work: connecting an account, discovering
// settings, and changing sync timing, enabled state, windows, cache limit and read delay.
// Each action runs in the view model scope and reports failures through the shared failure handler.
class MailModel(application: Application) : AndroidViewModel(application) {
    val sync = MailSync(application.applicationContext)

    fun connect(
        name: String,
        email: String,
        sender: String,
        imap: String,
        imapUser: String,
        smtp: String,
        smtpUser: String,
        incomingPassword: String,
        outgoingPassword: String,
        protocol: String,
        intervalSeconds: Int,
        deleteAfterDays: Int?,
        done: () -> Unit,
    ) {
        connecting = true; error = null
        viewModelScope.launch {
            try {
                // Refresh runs before done() so the caller sees the new account. Passwords go
                // through untrimmed.
                sync.connect(name.trim(), email.trim(), sender.trim(), imap.trim(), imapUser.trim(), smtp.trim(), smtpUser.trim(), incomingPassword.toByteArray(), outgoingPassword.toByteArray(), protocol, intervalSeconds, deleteAfterDays); refresh(); done(); synchronize()
            } catch (e: Exception) { failure(e) } finally { connecting = false }
        }
    }

    fun discover(email: String, protocol: String, found: (JSONObject) -> Unit) {
        // Returns silently, without touching the error, while a connect or a sync is already
        // running.
        if (connecting || sync.state.value.active) return
        connecting = true; error = null
        viewModelScope.launch { discoverAccounts(found, email, protocol) }
    }

    fun accountSync(account: MailAccount, seconds: Int, days: Int?) {
        viewModelScope.launch {
            try {
                local(command("account_sync_settings", "account" to account.id, "interval_seconds" to seconds, "pop3_delete_after_days" to days))
                refresh(); updateIdle()
            } catch (e: Exception) { failure(e) }
        }
    }

    fun enabled(account: MailAccount, enabled: Boolean) {
        viewModelScope.launch {
            try { local(command("enable_account", "account" to account.id, "enabled" to enabled)); refresh() } catch (e: Exception) { failure(e) }
        }
    }

    fun window(account: MailAccount, window: String) {
        // An unknown window throws IllegalArgumentException at the caller, before launch, so it
        // never reaches failure().
        require(window in DOWNLOAD_WINDOWS)
        viewModelScope.launch {
            try {
                local(command("sync_window", "account" to account.id, "window" to window))
                refresh()
                // A changed window triggers a resync only when automatic sync is on and the device
                // is online.
                if (automatic && sync.online()) {
                    synchronize()
                }
            } catch (e: Exception) { failure(e) }
        }
    }

    fun cacheLimit(gib: Int) {
        viewModelScope.launch {
            // toLong comes before multiplying so the byte count cannot overflow Int. For example,
            // 4 GiB is 4,294,967,296 bytes, which is above Int.MAX_VALUE.
            try { local(command("cache_limit", "bytes" to gib.toLong() * 1024L * 1024L * 1024L)); sync.allowanceChanged(); refresh() } catch (e: Exception) { failure(e) }
        }
    }

    fun readDelay(seconds: Int) {
        viewModelScope.launch {
            try { local(command("read_delay", "seconds" to seconds)); refresh() } catch (e: Exception) { failure(e) }
        }
    }
}
