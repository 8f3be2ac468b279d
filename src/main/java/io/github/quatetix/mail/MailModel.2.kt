package io.github.quatetix.mail

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class MailModel(application: Application) : AndroidViewModel(application) {
    private var draftJob: Job? = null
    var drafts by mutableStateOf(emptyList<JSONObject>())
        private set
    var outbox by mutableStateOf(emptyList<JSONObject>())
        internal set
    var selected by mutableStateOf(emptySet<String>())
        internal set
    var selecting by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    var loading by mutableStateOf(false)
        internal set
    var saving by mutableStateOf(false)
        private set
    var connecting by mutableStateOf(false)
        internal set
    var hasMore by mutableStateOf(true)
        internal set
    var pullRefreshing by mutableStateOf(false)
        private set
    var actionRows by mutableStateOf(emptySet<String>())
        internal set
    var actionLabel by mutableStateOf<String?>(null)
        internal set
    var actionRunning by mutableStateOf(false)
        internal set
    var pendingTrash by mutableStateOf(emptyList<MailRow>())
        private set
    var swipedTrashRows by mutableStateOf(emptySet<String>())
        internal set
    var trashPreferenceSaving by mutableStateOf(false)
        private set
    private val draftMutex = Mutex()

    fun saveSignatures(account: String, set: JSONObject, done: () -> Unit) {
        if (signatureBusy) return
        signatureBusy = true
        viewModelScope.launch {
            try {
                // A second call while one is running is dropped, not queued. The flag is cleared
                // in finally, so a failed save never leaves it set.
                val saved = local(command("save_signatures", "account" to account, "set" to set))
                signatureSets[account] = saved
                // done runs only after the saved set is stored, never on failure.
                done()
            } catch (failure: Exception) {
                failure(failure)
            } finally {
                signatureBusy = false
            }
        }
    }

    fun chooseSignature(id: String, account: String? = null) {
        if (saving) return
        // Cancel the pending draft job so it cannot write the old body while the signature request
        // runs.
        draftJob?.cancel()
        saving = true
        viewModelScope.launch {
            try {
                // The mutex keeps other draft edits from interleaving with this read, request and
                // write-back.
                draftMutex.withLock {
                    val current = editor ?: return@withLock
                    var base = copy(current) ?: return@withLock
                    // Repeat the request if the editor body changed while it was running
                    while (true) {
                        // use_default is true exactly when an account is passed.
                        val response = local(command("select_signature", "draft" to base, "signature" to id, "account" to account, "use_default" to (account !== null)))
                        val draft = response.getJSONObject("draft")
                        val signatures = local(command("signatures", "account" to draft.getString("account_id")))
                        val latest = editor
                        // Stop if the editor closed or moved to another draft while the request
                        // ran.
                        if (latest == null || latest.optString("id") != base.getString("id")) return@withLock
                        if (latest.optString("body") != base.optString("body")) {
                            base = copy(latest)!!
                            continue
                        }
                        // Start from the latest editor and replace only the signature-related
                        // keys. This keeps other fields edited in the meantime, and drops keys the
                        // response lacks.
                        val saved = copy(editor ?: return@withLock) ?: return@withLock
                        listOf("account_id", "body", "body_format", "body_styles", "body_images", "signature", "signature_id").forEach { key ->
                            if (draft.has(key)) saved.put(key, draft[key]) else saved.remove(key)
                        }
                        editor = saved
                        signatureSets[draft.getString("account_id")] = signatures
                        break
                    }
                }
                // This also runs after an early return from the lock.
                scheduleDraftSave()
            } catch (failure: Exception) {
                failure(failure)
            } finally {
                saving = false
            }
        }
    }

}
