package io.github.quatetix.mail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MailModel(application: Application) : AndroidViewModel(application) {
    private val repository: MailRepository

    val sync: MailSync

    private var searchJob: Job? = null

    private var onlineJob: Job? = null

    private var onlineCallActive = false

    private var folderCheck: Job? = null

    private var visible = false

    private var generation = 0

    private var readerGeneration = 0

    private var cursor: JSONObject? = null

    private var settingsReturnScreen = "mailboxes"

    /**
     * Insertion-ordered set: repeated IDLE notices for one account queue only once, and accounts
     * are drained in arrival order.
     */
    private val idleChanges = LinkedHashSet<String>()

    private var idleDrain: Job? = null

    private fun onIdleChange(account: MailAccount) {
        if (!visible || !automatic || !imapIdle || !accountIdleEnabled(account.id)) return
        idleChanges.add(account.id)
        // Only one drain runs at a time; a running drain picks up the id just added.
        if (idleDrain?.isActive == true) return
        // Works through the queued IDLE notifications one account at a time.
        idleDrain = viewModelScope.launch {
            while (idleChanges.isNotEmpty() && visible && automatic && imapIdle) {
                // Waits, polling every 100 ms, until pending operations and any running sync
                // finish.
                if (operationsPending || sync.state.value.active) {
                    delay(100)
                    continue
                }
                val id = idleChanges.first()
                idleChanges.remove(id)
                val target = snapshot?.accounts?.firstOrNull {
                    it.id == id && it.enabled && it.protocol == "imap" && it.intervalSeconds > 0 && accountIdleEnabled(id)
                } ?: continue
                // Going offline ends the drain, and the queue is cleared below rather than kept
                // for later.
                if (!sync.online()) break
                idleRefreshing = true
                try {
                    sync.synchronize(MailView.account(target), quiet = true)
                    refresh()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    refresh()
                } finally {
                    idleRefreshing = false
                }
            }
            idleChanges.clear()
        }
    }

    private suspend fun local(payload: JSONObject): JSONObject = withContext(Dispatchers.IO) { repository.execute(payload) }

    fun clearError() { error = null }

    private fun failure(failure: Exception) {
        // A cancelled operation is not shown as an error.
        if (failure is CancellationException) return
        error = failure.message ?: "Mail operation failed"
    }

    fun refresh(append: Boolean = false, checkFolder: Boolean = false) {
        if (isOnlineSearch()) {
            if (screen == "messages" && (!loading || append)) refreshOnline(append)
            return
        }
        // An append is dropped while a load is running or when no further page exists.
        if (append && (loading || !hasMore)) return
        // Only a fresh load starts a new generation; an append keeps the generation of the list it
        // extends.
        if (!append) generation++
        val current = generation
        val view = currentView
        val search = query
        val start = if (append) cursor else null
        loading = true
        viewModelScope.launch { refreshLoad(append, search, view, start, current, checkFolder) }
    }

    fun open(view: MailView) {
        stopOnline()
        serverSearch = false
        searchAll = false
        folderCheck?.cancel()
        searchJob?.cancel()
        currentView = view
        query = ""
        messages = emptyList()
        cursor = null
        hasMore = false
        selecting = false
        selected = emptySet()
        reader = null
        screen = "messages"
        refresh(checkFolder = true)
    }

    private fun checkOpenedFolder(view: MailView) {
        folderCheck?.cancel()
        if (!automatic || !sync.online()) return
        if (snapshot?.cacheFull == true) return
        folderCheck = viewModelScope.launch {
            while (sync.state.value.active || operationsPending) {
                delay(250)
            }
            // Checked again after waiting, because the user may have left this folder in the
            // meantime.
            if (currentView.identity != view.identity || screen != "messages" || !automatic || !sync.online()) return@launch
            if (snapshot?.accounts?.any { it.id == view.account && it.enabled } == true) synchronize(true)
        }
    }

    fun mailboxes() {
        stopOnline()
        serverSearch = false
        query = ""
        screen = "mailboxes"
        selecting = false
        selected = emptySet()
        readerGeneration++
        reader = null
        refresh()
    }

    fun accounts() { openSettings("home") }

    fun closeSettings() {
        screen = settingsReturnScreen
        refresh()
    }

    fun openSettings(section: String) {
        // The return screen is not overwritten while already in settings; unlisted screens fall
        // back to "mailboxes".
        if (screen != "accounts") settingsReturnScreen = screen?.takeIf { it in listOf("mailboxes", "messages", "drafts", "outbox") } ?: "mailboxes"
        settingsStart = section
        stopOnline()
        serverSearch = false
        query = ""
        screen = "accounts"
        refresh()
    }

    fun search(text: String) {
        stopOnline()
        // In server search, old results are cleared only when the trimmed query actually changes.
        if (serverSearch && text.take(1024) != query) {
            messages = emptyList()
            cursor = null
            hasMore = false
        }
        query = text.take(1024)
        generation++
        searchJob?.cancel()
        selecting = false
        selected = emptySet()
        searchJob = viewModelScope.launch {
            // 200 ms debounce; each keystroke cancels the previous job, so only the last one
            // refreshes.
            delay(200)
            refresh()
        }
    }

    private fun stopOnline() {
        onlineJob?.cancel()
        if (onlineCallActive) sync.cancel()
        loading = false
    }

    fun searchMode(server: Boolean, all: Boolean = searchAll) {
        stopOnline()
        searchJob?.cancel()
        serverSearch = server
        searchAll = all
        messages = emptyList()
        cursor = null
        hasMore = false
        generation++
        refresh()
    }

}
