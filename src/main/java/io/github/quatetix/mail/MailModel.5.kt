package io.github.quatetix.mail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class MailModel(application: Application) : AndroidViewModel(application) {

    var cursor: JSONObject? = null

    internal var generation = 0
    internal var readerGeneration = 0
    private var onlineJob: Job? = null
    private var onlineCallActive = false

    val sync = MailSync()

    private fun refreshOnline(append: Boolean) {
        // Paging is ignored while a request is running or when the server returned no next cursor.
        if (append && (loading || !hasMore)) return
        // A new search bumps the generation so any older job drops its result. Appending keeps the
        // token, so paging stays in the same search.
        if (!append) generation += 1
        val token = generation
        val query = query
        val scope = searchScope
        val after = if (append) cursor else null
        loading = true
        error = null

        onlineJob = viewModelScope.launch {
            try {
                // Polls every 100 ms until sync is idle and no operations are pending.
                while (sync.state.value.active || operationsPending) delay(100)
                if (token != generation) return@launch
                onlineCallActive = true
                val result = sync.call(
                    command(
                        "search_online",
                        "scope" to scope,
                        "query" to query,
                        "unread_only" to currentView.unreadOnly,
                        "after" to after
                    ),
                    "Searching server · all dates"
                )
                // Re-checked after the call because a newer search may have started meanwhile.
                if (token != generation) return@launch
                val fetched = objects(result.getJSONArray("messages")).map(::MailRow)
                // Distinct keeps the first copy, so rows already shown win over refetched ones.
                messages = if (append) (messages + fetched).distinctBy { it.identity } else fetched
                val next = result.optJSONObject("next")
                cursor = next
                hasMore = next != null
            } catch (failure: Exception) {
                failure(failure)
            } finally {
                onlineCallActive = false
                // A stale job must not clear the loading flag of the newer search.
                if (token == generation) loading = false
            }
        }
    }

    fun selectMode(on: Boolean) {
        selecting = on
        if (!on) selected = emptySet()
    }

    fun select(row: MailRow) {
        selected = if (row.identity in selected) selected - row.identity else selected + row.identity
    }

    fun selectAll() {
        selecting = true
        // Selection is capped at the first 500 rows.
        selected = messages.take(500).map { it.identity }.toSet()
    }

    fun read(row: MailRow) {
        val token = ++readerGeneration
        screen = "reader"
        // The current body is kept only when it is the same message.
        if (reader?.optJSONObject("key")?.toString() != row.key.toString()) reader = null
        viewModelScope.launch { readMessage(row, this@MailModel, token) }
    }

    fun readerBack() {
        readerGeneration += 1
        reader = null
        screen = "messages"
        // Returning to the local list should not repeat the online search.
        if (!isOnlineSearch) refresh()
    }

    fun readerRow(): MailRow? {
        val key = reader?.getJSONObject("key") ?: return null
        return messages.firstOrNull { it.key.toString() == key.toString() }
    }

    fun adjacent(offset: Int) {
        val current = readerRow() ?: return
        // Past either end getOrNull yields null and nothing opens.
        messages.getOrNull(messages.indexOf(current) + offset)?.let(::read)
    }
    fun remoteImages(
        allowed: Boolean,
        rememberSender: Boolean = false
    ) {
        if (imagePermissionBusy) return
        // Works on a copy of the reader body.
        val body = reader?.let(::copy) ?: return
        val key = body.getJSONObject("key")
        val token = readerGeneration
        imagePermissionBusy = true
        viewModelScope.launch {
            readerRemoteImages(
                body,
                rememberSender,
                allowed,
                this@MailModel,
                key,
                token
            )
        }
    }
    suspend fun suggestedMove(row: MailRow): String? {
        val suggestion = local(command("suggested_move", "key" to row.key))
        return optional(suggestion, "folder")
    }
}
