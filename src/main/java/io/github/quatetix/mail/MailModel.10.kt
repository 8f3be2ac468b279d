package io.github.quatetix.mail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

// Sending a drafted message: saves the editor, queues the delivery, and reloads the draft when delivery fails.
// Members used here and declared elsewhere in the class:
//   val reader: JSONObject?
//   var editor: JSONObject?
//   var saving: Boolean
//   suspend fun local(payload: JSONObject): JSONObject
//   fun failure(failure: Exception)
//   fun refresh(z: Boolean, z1: Boolean), both parameters with defaults
//   fun foreground()
//   fun showOutbox()
//   private suspend fun saveEditor(): JSONObject?
//   fun setError(s: String)
class MailModel @JvmOverloads constructor(application: Application, private val saved: SavedStateHandle, val sync: MailSync = MailSync(application)) : AndroidViewModel(application) {
    private var draftJob: Job? = null

    fun send() {
        // Ignores repeat taps while a save is in progress or sync is active.
        if (saving || sync.state.value.active) return
        // Cancels any pending draft job so it cannot run alongside the send.
        draftJob?.cancel()
        saving = true
        viewModelScope.launch {
            try {
                val id = saveEditor()
                if (id != null) {
                    local(command("queue", "id" to id.getString("id"), "revision" to id.getLong("revision")))
                    // Cleared only after the queue call returns, so if queuing throws, the catch
                    // still has the draft id to reload.
                    editor = null
                    sync.deliveryQueued()
                    showOutbox()
                    refresh()
                    foreground()
                }
            } catch (e: Exception) {
                // Reload the draft so its delivery state is current; a failed reload is ignored
                val id = editor?.optString("id")
                if (!id.isNullOrEmpty()) runCatching { local(command("draft", "id" to id)).getJSONObject("draft") }.getOrNull()?.let { editor = it }
                // An "unknown" state gets a warning instead of the generic failure, so the user
                // does not resend a message that may already be delivered.
                if (editor?.optString("state") == "unknown") setError("Delivery is uncertain. Check Sent or ask the recipient before sending again.") else failure(e)
            } finally {
                saving = false
            }
        }
    }

    suspend fun attachment(index: Int): JSONObject {
        val current = reader
        // Online messages read attachments straight from the reader; an out-of-range index throws
        // JSONException.
        if (current?.optBoolean("online") == true) return current.getJSONArray("attachments").getJSONObject(index)
        // With no message open, this throws IllegalStateException.
        val key = checkNotNull(current) { "Open the message first" }.getJSONObject("key")
        return local(command("attachment", "key" to key, "index" to index))
    }
}
