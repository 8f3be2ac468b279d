package io.github.quatetix.mail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MailModel(application: Application) : AndroidViewModel(application) {
    private var draftJob: Job? = null
    private val draftMutex = Mutex()
    private var composeReturn: String? = null

    fun edit(field: String, value: Any) {
        if (field == "account_id") {
            chooseSignature(null, value.toString())
            return
        }
        editor = editor?.let { document ->
            if (field == "body") editedMailBody(document, value.toString()) else document.copy()?.put(field, value)
        }
        scheduleDraftSave()
    }

    fun editBody(document: JSONObject) {
        val current = editor
        if (
            current == null ||
            current.optString("id") != document.optString("id") ||
            current.optString("state") !in listOf("draft", "failed") ||
            !current.isNull("outbox")
        ) return
        val next = current.copy() ?: return
        listOf("body", "body_format", "body_styles", "body_images", "signature").forEach { field ->
            if (document.has(field)) next.put(field, document.get(field)) else next.remove(field)
        }
        editor = next
        scheduleDraftSave()
    }

    // Debounces autosave: each edit restarts a short timer before the draft is stored.
    private fun scheduleDraftSave() {
        draftJob?.cancel()
        draftJob =
            viewModelScope.launch {
                delay(500)
                try {
                    saveEditor()
                } catch (e: Exception) {
                    failure(e)
                }
            }
    }

    private suspend fun saveEditor(): JSONObject? =
        withContext(NonCancellable) {
            draftMutex.withLock {
                val snapshot = editor ?: return@withContext null
                val document = snapshot.copy() ?: return@withContext null
                // Drafts that are no longer editable, or are queued in the outbox, are returned
                // unchanged and never stored.
                if (document.optString("state") !in listOf("draft", "failed") || !document.isNull("outbox")) {
                    return@withContext document
                }
                val response = local(
                    command("save_draft", "draft" to document, "expected_revision" to document.getLong("revision"))
                )
                val saved = response.getJSONObject("draft")
                // The editor may have been closed or switched while saving, so the new revision is
                // only applied to the same draft. Only the revision is merged, which keeps edits
                // made during the save.
                if (editor?.optString("id") == document.getString("id")) {
                    editor = editor?.copy()?.put("revision", saved.getLong("revision"))
                }
                saved
            }
        }

    fun closeEditor(discard: Boolean = false) {
        if (saving || editor == null) return
        draftJob?.cancel()
        saving = true
        viewModelScope.launch {
            try {
                try {
                    // Holding the lock stops the delete from overlapping an autosave that is still
                    // in flight.
                    draftMutex.withLock {
                        editor?.takeIf { discard }?.let { document ->
                            local(
                                command("delete_draft", "id" to document.getString("id"), "revision" to document.getLong("revision"))
                            )
                        }
                    }
                    // This runs after the lock is released because saveEditor takes draftMutex
                    // itself, and Mutex is not reentrant.
                    if (!discard) saveEditor()
                    editor = null
                    screen = composeReturn
                    if (screen == "drafts") showDrafts() else if (screen == "outbox") showOutbox() else refresh()
                } catch (e: Exception) {
                    // Reload the stored draft so the editor matches what was persisted.
                    val id = editor?.optString("id").orEmpty()
                    // A failed reload is swallowed so the original error is still reported.
                    val current = if (id.isEmpty()) null else runCatching { local(command("draft", "id" to id)).getJSONObject("draft") }.getOrNull()
                    if (current != null) editor = current
                    failure(e)
                }
            } finally {
                saving = false
            }
        }
    }

}
