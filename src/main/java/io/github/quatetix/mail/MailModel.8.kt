package io.github.quatetix.mail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class MailModel(application: Application) : AndroidViewModel(application) {
    private var composeReturn: String? = null

    fun showDrafts() {
        // The screen switches before the load, so it changes even if loading fails.
        setScreen("drafts")
        viewModelScope.launch { try { setDrafts(local(command("drafts")).getJSONArray("drafts").objects()) } catch (failure: Exception) { failure(failure) } }
    }

    fun showOutbox() {
        setScreen("outbox")
        viewModelScope.launch { try { setOutbox(local(command("outbox")).getJSONArray("messages").objects()); refresh() } catch (failure: Exception) { failure(failure) } }
    }

    fun retryOutbox(draft: JSONObject) {
        viewModelScope.launch {
            // The delivery signal is sent only after the local retry succeeds. On failure the
            // launch refreshes and ends, so nothing is queued.
            try { local(command("retry_outbox", "id" to draft.getString("id"), "revision" to draft.getLong("revision"))) } catch (failure: Exception) { failure(failure); refresh(); return@launch }
            try { sync.deliveryQueued(); showOutbox(); foreground() } catch (failure: Exception) { failure(failure); refresh() }
        }
    }

    fun returnToDrafts(draft: JSONObject) {
        viewModelScope.launch {
            try { local(command("return_to_drafts", "id" to draft.getString("id"), "revision" to draft.getLong("revision"))) } catch (failure: Exception) { failure(failure); refresh(); return@launch }
            try { showOutbox(); refresh() } catch (failure: Exception) { failure(failure); refresh() }
        }
    }

    fun compose(reply: Boolean = false) {
        val snapshot = snapshot
        // A reply prefers the account that owns the message being read; otherwise the current view's account, then any sending account.
        val accountId = if (reply) reader?.getJSONObject("key")?.getString("account_id") else currentView.account
        val accounts = snapshot?.accounts ?: emptyList()
        // With no sending account, this opens accounts with an error and starts no draft.
        val account = accounts.firstOrNull { it.id == accountId && it.canSend } ?: accounts.firstOrNull { it.canSend } ?: return accounts().also { setError("Add a sending account to compose mail") }
        val replyKey = if (reply) reader?.getJSONObject("key") else null
        // This is recorded before loading. The screen switches to compose only after both the
        // draft and the signatures load, so a failure keeps the current screen.
        composeReturn = screen
        // The reply source is passed only when the message being read is marked online.
        viewModelScope.launch { try { val online = if (reply && reader?.optBoolean("online") == true) reader?.optJSONObject("reply_source") else null; setEditor(local(command("new_draft", "account" to account.id, "reply" to replyKey, "online_reply" to online)).getJSONObject("draft")); signatureSets[account.id] = local(command("signatures", "account" to account.id)); setScreen("compose") } catch (failure: Exception) { failure(failure) } }
    }

    fun editDraft(draft: JSONObject) {
        // Editing from the outbox returns there; any other screen returns to drafts.
        composeReturn = if (screen == "outbox") "outbox" else "drafts"
        viewModelScope.launch { try { setEditor(local(command("draft", "id" to draft.getString("id"))).getJSONObject("draft")); signatureSets[editor!!.getString("account_id")] = local(command("signatures", "account" to editor!!.getString("account_id"))); setScreen("compose") } catch (failure: Exception) { failure(failure) } }
    }

}
