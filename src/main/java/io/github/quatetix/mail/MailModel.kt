/*
 * Holds the Compose-observable state of a mail client and turns user actions into JSON commands.
 * Those commands go either to the local repository through `local`, which runs on the IO
 * dispatcher, or to `MailSync` for network work. Navigation is the `screen` string, which methods
 * switch between "mailboxes", "messages", "reader", "compose", "drafts", "outbox" and "accounts".
 * The flags syncStarting, foregroundRunning, actionRunning and idleRefreshing together make up
 * `operationsPending`. Network paths wait on that value or return while it, or
 * `sync.state.value.active`, is set. Late async results are dropped by comparing captured counters
 * such as `generation` and `readerGeneration` with their current values. Draft edits are debounced
 * into `saveEditor`, which shares `draftMutex` with signature selection and closing.
 */
package io.github.quatetix.mail

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Complete mail runtime state and synchronization lifecycle. */
class MailModel @JvmOverloads constructor(
    application: Application,
    private val saved: SavedStateHandle,
    val sync: MailSync = MailSync.get(application),
    private val scheduleChecks: (Boolean, Int) -> Unit = { enabled, minutes ->
        MailScheduling.update(
            application,
            enabled,
            minutes
        )
    }
) : AndroidViewModel(application) {
    // The same repository instance that `sync` uses; every local command passes through `local`,
    // which calls `execute` on it.
    private val repository = sync.repository
    // A null snapshot means no accounts are passed to idle, trash confirmation defaults to on, and
    // compose finds no sending account.
    var snapshot by mutableStateOf<MailSnapshot?>(null)
        internal set
    var messages by mutableStateOf(emptyList<MailRow>())
        internal set
    var currentView by mutableStateOf(MailView.inboxes)
        private set
    var screen by mutableStateOf("mailboxes")
        private set
    var settingsStart by mutableStateOf("home")
        private set
    // The screen that `closeSettings` returns to. It only holds one of the four list screens, with
    // "mailboxes" as the fallback.
    private var settingsReturnScreen = "mailboxes"
    // Search text, cut to 1024 characters by `search`; a non-blank value combined with
    // `serverSearch` sends `refresh` down the online path.
    var query by mutableStateOf("")
        private set
    var serverSearch by mutableStateOf(false)
        private set
    var searchAll by mutableStateOf(false)
        private set
    // The opened message as JSON; its "key" object is compared by its string form to decide
    // whether a row is the one shown.
    var reader by mutableStateOf<JSONObject?>(null)
        internal set
    // Set by `remoteImages`; while it is true, further image-permission requests return
    // immediately.
    var imagePermissionBusy by mutableStateOf(false)
        internal set
    var editor by mutableStateOf<JSONObject?>(null)
        private set
    // Signature responses keyed by account id. `loadSignatures` reads "set.revision" from each
    // value to reject older results.
    val signatureSets = mutableStateMapOf<String, JSONObject>()
    var signatureBusy by mutableStateOf(false)
        private set
    // Incremented by each `loadSignatures` call, so only the newest request may store its result.
    private var signatureLoadGeneration = 0
    // Paging position for the next append; null starts from the first page, and online search sets
    // it from the server's "next" object.
    internal var cursor: JSONObject? = null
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
    // Starts true so the first append is allowed; `refresh(append = true)` returns while it is
    // false.
    var hasMore by mutableStateOf(true)
        internal set
    var pullRefreshing by mutableStateOf(false)
        private set
    // Identities of the rows touched by the running batch action.
    var actionRows by mutableStateOf(emptySet<String>())
        internal set
    var actionLabel by mutableStateOf<String?>(null)
        internal set
    var actionRunning by mutableStateOf(false)
        internal set
    // Rows waiting for the trash confirmation; while the list is non-empty, `requestTrash` rejects
    // new requests.
    var pendingTrash by mutableStateOf(emptyList<MailRow>())
        private set
    // Identities of rows trashed by a swipe; `cancelTrash` removes the pending ones again.
    var swipedTrashRows by mutableStateOf(emptySet<String>())
        internal set
    var trashPreferenceSaving by mutableStateOf(false)
        private set
    // Read from preferences under side "left", falling back to TRASH; `swipe` persists changes as
    // "swipe-left" or "swipe-right".
    var swipeLeft by mutableStateOf(
        SwipeAction.read(
            sync.preferences,
            "left",
            SwipeAction.TRASH
        )
    )
        private set
    var swipeRight by mutableStateOf(
        SwipeAction.read(
            sync.preferences,
            "right",
            SwipeAction.FLAG
        )
    )
        private set
    // Read once at construction; `background` accepts only values in BACKGROUND_INTERVALS and
    // persists them as "background-minutes".
    var backgroundMinutes by mutableStateOf(backgroundInterval(sync.preferences))
        private set
    var notificationsEnabled by mutableStateOf(
        sync.preferences.getBoolean(
            "notifications",
            true
        )
    )
        private set
    var notificationPreviews by mutableStateOf(
        sync.preferences.getBoolean(
            "notification-previews",
            false
        )
    )
        private set
    // This and the two flags below are read at construction and read again only by
    // `notificationPermissionChanged`.
    var notificationsAllowed by mutableStateOf(MailNotifications.allowed(application))
        private set
    var backgroundRestricted by mutableStateOf(androidBackgroundRestricted(application))
        private set
    var batteryOptimized by mutableStateOf(androidBatteryOptimized(application))
        private set
    // True from the start of `synchronize` until its finally block, so a second call during that
    // time returns at once.
    private var syncStarting by mutableStateOf(false)
    // Serializes editor persistence across `saveEditor`, `chooseSignature` and `closeEditor`.
    // kotlinx `Mutex` is not reentrant, so none of these take it while already holding it.
    private val draftMutex = Mutex()
    // The screen to go back to when the editor closes: the screen that opened compose, or
    // "drafts"/"outbox" for an edited draft.
    private var composeReturn = "messages"
    // Bumped by each non-append list load, search change and search-mode switch; loaders compare
    // their captured value with it to drop late results.
    internal var generation = 0
    private var foregroundRunning by mutableStateOf(false)
    // Stored as "automatic" and defaulting to true; it gates idle, automatic folder checks and
    // background sync in `foreground`.
    private var automaticEnabled by mutableStateOf(
        sync.preferences.getBoolean(
            "automatic",
            true
        )
    )
    // Global IMAP IDLE switch stored as "imap-idle" and defaulting to true; per-account choices
    // can still turn single accounts off.
    var imapIdle by mutableStateOf(
        sync.preferences.getBoolean(
            "imap-idle",
            true
        )
    )
        private set
    // Per-account IDLE choices are stored as "imap-idle-account:<account>" preferences.
    private val accountIdleChoices = mutableStateMapOf<String, Boolean>().apply {
        // A stored pair "imap-idle-account:a1" = false becomes the map entry a1 → false; keys
        // without the prefix and non-Boolean values are skipped.
        sync.preferences.all.forEach { (key, value) ->
            if (key.startsWith("imap-idle-account:") && value is Boolean) {
                this[key.removePrefix("imap-idle-account:")] = value
            }
        }
    }
    // True while the idle drain synchronizes one account; it is part of `operationsPending`.
    private var idleRefreshing by mutableStateOf(false)
    // Account ids waiting for an idle refresh. The linked set keeps arrival order and collapses
    // repeated notifications for the same account into one entry.
    private val idleChanges = LinkedHashSet<String>()
    private var draftJob: Job? = null
    private var onlineJob: Job? = null
    private var folderCheck: Job? = null
    private var searchJob: Job? = null
    private var idleDrain: Job? = null
    // Incremented by `networkChanged` and passed to `idle.update` on each call.
    private var networkGeneration = 0L
    private var visible = false
    // True only while `sync.call` runs inside `refreshOnline`, so `stopOnline` cancels the sync
    // call only when one is in flight.
    private var onlineCallActive = false
    // Incremented on each open, back or return to mailboxes; async reader work compares its
    // captured token with it.
    internal var readerGeneration = 0
    // The idle watcher runs in the view model scope, waits per account through
    // `sync.waitForChanges`, and reports through the callback built by `onIdleChangeCallback`.
    private val idle = MailIdle(
        scope = viewModelScope,
        wait = { account: MailAccount -> sync.waitForChanges(account) },
        changed = onIdleChangeCallback()
    )

    // Starts the first list load as soon as the model is created.
    init {
        refresh()
    }

    val isOnlineSearch get() = serverSearch && query.isNotBlank()

    // With searchAll on, a view that has an account gives {"Account": {"account_id": id}}, and a
    // view without one gives the string "All"; with searchAll off, the view's own scope is used.
    internal val searchScope: Any
        get() = if (searchAll) currentView.account?.let { account ->
            JSONObject().put("Account", JSONObject().put("account_id", account))
        } ?: "All" else currentView.scope

    // Loads the signature set for one account. A result is stored only if no newer call started
    // since and its revision is not lower than the stored one.
    fun loadSignatures(account: String) {
        val request = ++signatureLoadGeneration
        viewModelScope.launch {
            try {
                val result = local(command("signatures", "account" to account))
                // Only the latest request may store its result, and never over a newer revision.
                if (request == signatureLoadGeneration &&
                    (signatureSets[account]?.getJSONObject("set")?.getLong("revision") ?: -1L) <=
                    result.getJSONObject("set").getLong("revision")
                ) signatureSets[account] = result
            } catch (exception: Exception) {
                // Failures are reported even when the request has already been superseded.
                failure(exception)
            }
        }
    }

    // Persists a signature set; while a save is running, further calls return. `done` runs only
    // after a successful save.
    fun saveSignatures(account: String, set: JSONObject, done: () -> Unit) {
        if (signatureBusy) return
        signatureBusy = true
        viewModelScope.launch {
            try {
                val saved = local(command("save_signatures", "account" to account, "set" to set))
                signatureSets[account] = saved
                done()
            } catch (failure: Exception) {
                failure(failure)
            } finally {
                signatureBusy = false
            }
        }
    }

    // Applies a signature choice, or a new account's default signature when `account` is given, to
    // the open draft. It cancels pending autosave first and holds `draftMutex` for the whole
    // exchange.
    fun chooseSignature(id: String?, account: String? = null) {
        if (saving) return
        draftJob?.cancel()
        saving = true
        viewModelScope.launch {
            try {
                draftMutex.withLock {
                    // With no open editor, the lock is released without any request and only
                    // `scheduleDraftSave` runs.
                    val current = editor ?: return@withLock
                    var base = current.copy()
                    // Repeat the request if the editor body changed while it was running
                    while (true) {
                        val response = local(command("select_signature", "draft" to base, "signature" to id, "account" to account, "use_default" to (account != null)))
                        val draft = response.getJSONObject("draft")
                        val signatures = local(command("signatures", "account" to draft.getString("account_id")))
                        val latest = editor
                        // The editor was closed or switched to another draft during the request,
                        // so the result is discarded.
                        if (latest == null || latest.optString("id") != base.getString("id")) return@withLock
                        // If the body changed meanwhile, the request is repeated with the latest
                        // editor. Otherwise the signature would be applied to an outdated body.
                        if (latest.optString("body") != base.optString("body")) {
                            base = latest.copy()
                            continue
                        }
                        // Only the signature-related keys are merged into the newest editor, so
                        // edits to other fields made during the request are kept; a key missing
                        // from the response is removed.
                        val saved = (editor ?: return@withLock).copy()
                        listOf("account_id", "body", "body_format", "body_styles", "body_images", "signature", "signature_id").forEach { key ->
                            if (draft.has(key)) saved.put(key, draft[key]) else saved.remove(key)
                        }
                        editor = saved
                        signatureSets[draft.getString("account_id")] = signatures
                        break
                    }
                }
                // Runs after the lock is released, because `saveEditor` takes `draftMutex` itself.
                scheduleDraftSave()
            } catch (failure: Exception) {
                failure(failure)
            } finally {
                saving = false
            }
        }
    }

    val confirmTrash: Boolean get() = snapshot?.confirmTrash ?: true

    // Persists the preference, then patches a copy of the snapshot so `confirmTrash` reflects the
    // change before `refresh` brings a new one.
    fun trashConfirmation(enabled: Boolean) {
        if (trashPreferenceSaving) return
        trashPreferenceSaving = true
        viewModelScope.launch {
            try {
                local(command("trash_confirmation", "enabled" to enabled))
                snapshot = snapshot?.let { MailSnapshot(it.json.copy().put("confirm_trash", enabled)) }
                refresh()
            } catch (source: Exception) { failure(source) }
            finally { trashPreferenceSaving = false }
        }
    }

    // Returns false when nothing is done: an empty list, online rows, a pending confirmation, a
    // preference save in progress, or sync or other work running. Otherwise it either opens the
    // confirmation or starts the trash action right away.
    fun requestTrash(targets: List<MailRow>, fromSwipe: Boolean = false): Boolean {
        if (targets.isEmpty() || targets.any(MailRow::online)) return false
        if (pendingTrash.isNotEmpty() || trashPreferenceSaving || sync.state.value.active || operationsPending) return false
        // Rows that share an identity collapse to the first, so two copies of one row give one
        // target.
        val distinctTargets = targets.distinctBy(MailRow::identity)
        // Swiped identities are recorded before the confirmation, so the rows can stay hidden
        // while the dialog is open.
        if (fromSwipe) swipedTrashRows = swipedTrashRows + distinctTargets.map(MailRow::identity)
        if (confirmTrash) pendingTrash = distinctTargets else action("trash", distinctTargets)
        return true
    }

    fun cancelTrash() {
        swipedTrashRows = swipedTrashRows - pendingTrash.map(MailRow::identity).toSet()
        pendingTrash = emptyList()
    }

    // If sync or other work is running, it returns without clearing `pendingTrash`, so the
    // confirmation stays pending.
    fun confirmPendingTrash() {
        if (sync.state.value.active || operationsPending) return
        val targets = pendingTrash
        pendingTrash = emptyList()
        action("trash", targets)
    }

    fun notificationPermissionChanged() {
        notificationsAllowed = MailNotifications.allowed(getApplication())
        backgroundRestricted = androidBackgroundRestricted(getApplication())
        batteryOptimized = androidBatteryOptimized(getApplication())
    }

    fun notifications(enabled: Boolean) {
        notificationsEnabled = enabled
        sync.preferences.edit().putBoolean("notifications", enabled).apply()
        if (!enabled) MailNotifications.clear(getApplication())
        // Runs after the preference write, so `sync.notificationState` sees the new value.
        viewModelScope.launch { sync.notificationState() }
    }

    fun notificationPreview(enabled: Boolean) {
        notificationPreviews = enabled
        sync.preferences.edit().putBoolean("notification-previews", enabled).apply()
    }

    // True while any of this model's four sync or action phases runs; `sync.state.value.active`
    // covers sync work outside them.
    val operationsPending: Boolean
        get() = syncStarting || foregroundRunning || actionRunning || idleRefreshing
    val automatic: Boolean get() = automaticEnabled
    // Accounts without a stored choice count as enabled.
    fun accountIdleEnabled(account: String) = accountIdleChoices[account] ?: true
    fun accountIdleEnabled(account: MailAccount, enabled: Boolean) {
        // Only IMAP accounts keep a per-account IDLE choice; other protocols are ignored.
        if (account.protocol != "imap") return
        accountIdleChoices[account.id] = enabled
        sync.preferences.edit().putBoolean("imap-idle-account:${account.id}", enabled).apply()
        // A queued change for the disabled account is dropped so the drain does not refresh it.
        if (!enabled) idleChanges.remove(account.id)
        updateIdle()
    }
    val idleState: StateFlow<Map<String, String>> get() = idle.state

    // Pushes every idle input to `MailIdle`. The input flag is on only when the screen is visible,
    // automatic refresh is on and IMAP IDLE is on. The last argument is the set of account ids
    // explicitly switched off.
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

    // Leaving the visible state drops queued idle changes before idle is updated.
    fun visibility(started: Boolean) {
        visible = started
        if (!started) idleChanges.clear()
        updateIdle()
    }

    // Bumping the network counter and updating idle happen on every change; foreground work starts
    // only while the model is visible.
    fun networkChanged() {
        networkGeneration += 1
        updateIdle()
        if (visible) foreground()
    }
    fun idleEnabled(enabled: Boolean) {
        imapIdle = enabled
        sync.preferences.edit().putBoolean("imap-idle", enabled).apply()
        updateIdle()
    }

    // Queues an account for an inbox-only refresh. The change is ignored unless the model is
    // visible, automatic refresh and IMAP IDLE are on, and the account has not been switched off.
    internal fun onIdleChange(account: MailAccount) {
        if (!visible || !automatic || !imapIdle || !accountIdleEnabled(account.id)) return
        idleChanges.add(account.id)
        // A drain that is already running picks up the new entry on its next pass.
        if (idleDrain?.isActive == true) return
        // Works through the queued IDLE notifications one account at a time.
        idleDrain = viewModelScope.launch {
            // The loop ends when the queue is empty, or when visibility, automatic refresh or IDLE
            // is turned off. The clear after the loop then drops whatever is left.
            while (idleChanges.isNotEmpty() && visible && automatic && imapIdle) {
                // Polls every 100 ms while sync or other work is running, instead of starting an
                // overlapping sync.
                if (operationsPending || sync.state.value.active) {
                    delay(100)
                    continue
                }
                val id = idleChanges.first()
                idleChanges.remove(id)
                // The entry is skipped if the account is missing from the snapshot, disabled, not
                // IMAP, has a zero interval, or has IDLE switched off.
                val target = snapshot?.accounts?.firstOrNull {
                    it.id == id && it.enabled && it.protocol == "imap" && it.intervalSeconds > 0 && accountIdleEnabled(id)
                } ?: continue
                // Going offline ends the drain, and the remaining queue is cleared after the loop.
                if (!sync.online()) break
                idleRefreshing = true
                try {
                    sync.synchronize(MailView.account(target), inboxOnly = true)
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

    // Moves each repository call onto the IO dispatcher, so callers on the main scope can update
    // state directly afterwards.
    internal suspend fun local(payload: JSONObject): JSONObject = withContext(Dispatchers.IO) { repository.execute(payload) }

    fun clearError() { error = null }

    // Cancellation is not shown as an error; an exception without a message produces the generic
    // text.
    internal fun failure(failure: Exception) {
        if (failure is CancellationException) return
        error = failure.message ?: "Mail operation failed"
    }

    // Online searches go to `refreshOnline`: on the messages screen for any append or when no load
    // is running, and nowhere on other screens. Local loads capture the view, query, cursor and
    // generation now, so `loadMessages` works with the state of this moment.
    fun refresh(append: Boolean = false, checkFolder: Boolean = false) {
        if (isOnlineSearch) {
            if (screen == "messages" && (!loading || append)) refreshOnline(append)
            return
        }
        // An append is dropped while a load runs or when no more pages exist. A fresh load bumps
        // `generation`, so older loads become stale.
        if (append && (loading || !hasMore)) return
        if (!append) generation++
        val current = generation
        val view = currentView
        val search = query
        val start = if (append) cursor else null
        loading = true
        viewModelScope.launch { loadMessages(append, search, start, view, current, checkFolder) }
    }

    // Opens a view with a blank result: search, selection and reader are reset, and `hasMore` is
    // false until the new load says otherwise. `checkFolder` lets the load ask for a folder check.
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

    // Starts an automatic sync for a just-opened folder. It is skipped when automatic refresh is
    // off, when offline, or when the snapshot reports a full cache.
    internal fun checkOpenedFolder(view: MailView) {
        folderCheck?.cancel()
        if (!automatic || !sync.online()) return
        if (snapshot?.cacheFull == true) return
        folderCheck = viewModelScope.launch {
            // Waits in 250 ms steps until other work ends, then syncs only if the same view is
            // still open and its account is enabled.
            while (sync.state.value.active || operationsPending) {
                delay(250)
            }
            if (currentView.identity != view.identity || screen != "messages" || !automatic || !sync.online()) return@launch
            if (snapshot?.accounts?.any { it.id == view.account && it.enabled } == true) synchronize(true)
        }
    }

    // Returns to the folder list; bumping `readerGeneration` makes any reader load still in flight
    // ignore its result.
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

    // Returns to the screen saved by `openSettings` and reloads the list there.
    fun closeSettings() {
        screen = settingsReturnScreen
        refresh()
    }

    fun openSettings(section: String) {
        // Reopening from settings keeps the saved return screen; coming from "reader" or
        // "compose", the fallback is "mailboxes".
        if (screen != "accounts") settingsReturnScreen = screen.takeIf { it in listOf("mailboxes", "messages", "drafts", "outbox") } ?: "mailboxes"
        settingsStart = section
        stopOnline()
        serverSearch = false
        query = ""
        screen = "accounts"
        refresh()
    }

    // Debounced search: the text is cut to 1024 characters and the load starts 200 ms later, a new
    // call cancelling the pending one. A changed server query clears the current results first.
    fun search(text: String) {
        stopOnline()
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
            delay(200)
            refresh()
        }
    }

    // Cancels the online search job and the sync call behind it, and clears `loading` so a local
    // load can start.
    private fun stopOnline() {
        onlineJob?.cancel()
        if (onlineCallActive) sync.cancel()
        loading = false
    }

    // Switching search mode always clears the results and paging before reloading.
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

    // Runs a server search, or fetches its next page when appending, using the query and scope
    // captured at call time.
    private fun refreshOnline(append: Boolean) {
        if (append && (loading || !hasMore)) return
        if (!append) generation += 1
        val token = generation
        val query = query
        val scope = searchScope
        val after = if (append) cursor else null
        loading = true
        error = null

        onlineJob = viewModelScope.launch {
            try {
                // Waits for sync and other work to finish before calling the server; a search
                // replaced during the wait stops at the token check.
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
                if (token != generation) return@launch
                val fetched = result.getJSONArray("messages").objects().map(::MailRow)
                // Appended pages are merged by identity, so a row returned twice keeps its first
                // position.
                messages = if (append) (messages + fetched).distinctBy { it.identity } else fetched
                val next = result.optJSONObject("next")
                cursor = next
                hasMore = next != null
            } catch (failure: Exception) {
                failure(failure)
            } finally {
                onlineCallActive = false
                // Only the newest search clears `loading`, so a cancelled older job does not hide
                // the indicator of a newer one.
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

    // Selection is capped at the first 500 loaded rows.
    fun selectAll() {
        selecting = true
        selected = messages.take(500).map { it.identity }.toSet()
    }

    // Opens a message in the reader. The shown content is kept if the same key is reopened and
    // cleared otherwise; `readMessage` gets the token to detect a newer open.
    fun read(row: MailRow) {
        val token = ++readerGeneration
        screen = "reader"
        if (reader?.optJSONObject("key")?.toString() != row.key.toString()) reader = null
        viewModelScope.launch { readMessage(row, token) }
    }

    // Leaving the reader invalidates its token; the local list is reloaded, but an online search
    // result is left as it is.
    fun readerBack() {
        readerGeneration += 1
        reader = null
        screen = "messages"
        // Returning to the local list should not repeat the online search.
        if (!isOnlineSearch) refresh()
    }

    // Finds the loaded row for the open message by comparing key strings; it returns null if the
    // row is not in `messages`.
    fun readerRow(): MailRow? {
        val key = reader?.getJSONObject("key") ?: return null
        return messages.firstOrNull { it.key.toString() == key.toString() }
    }

    // An offset of -1 opens the previous row and +1 the next; an index outside the list does
    // nothing.
    fun adjacent(offset: Int) {
        val current = readerRow() ?: return
        messages.getOrNull(messages.indexOf(current) + offset)?.let(::read)
    }
    // Copies the reader and captures its key and token before launching, so a message opened
    // meanwhile can be detected by `remoteImagesBody`.
    fun remoteImages(
        allowed: Boolean,
        rememberSender: Boolean = false
    ) {
        if (imagePermissionBusy) return
        val body = reader?.copy() ?: return
        val key = body.getJSONObject("key")
        val token = readerGeneration
        imagePermissionBusy = true
        viewModelScope.launch {
            remoteImagesBody(
                body,
                rememberSender,
                allowed,
                key,
                token
            )
        }
    }
    // Asks the repository for a suggested destination folder for the row; null when the response
    // has no "folder".
    suspend fun suggestedMove(row: MailRow): String? {
        val suggestion = local(command("suggested_move", "key" to row.key))
        return suggestion.optional("folder")
    }

    // `pull && screen == "messages" || folder` parses as `(pull && …) || folder`. A pull on the
    // messages screen, or a folder request, targets the current view; everything else targets
    // null. `all` is true for a pull without a folder. For example, a pull on "mailboxes" gives
    // target null with all true.
    fun synchronize(
        folder: Boolean = false,
        background: Boolean = false,
        pull: Boolean = false,
    ) {
        // Foreground work is not a rejection reason here; the launched coroutine waits for it
        // instead.
        if (syncStarting || actionRunning || idleRefreshing) return
        val target = if (pull && screen == "messages" || folder) currentView else null
        val all = pull && target?.folder == null
        if (pull) pullRefreshing = true
        syncStarting = true
        viewModelScope.launch {
            val started = SystemClock.elapsedRealtime()
            // The monitor runs as a child of this job and is cancelled in the finally block.
            val monitor = launch { monitorSync() }
            try {
                // Wait until running sync activity and foreground work have finished.
                while (sync.state.value.active || foregroundRunning) {
                    delay(100)
                }
                sync.synchronize(target, background, all)
                refresh()
            } catch (exception: Exception) {
                failure(exception); refresh()
            } finally {
                monitor.cancel()
                // Keeps the pull indicator visible for at least 400 ms: a 150 ms sync waits 250 ms
                // more, and a 600 ms sync waits 0.
                if (pull) delay(
                    (400 -
                        (SystemClock.elapsedRealtime() - started)).coerceAtLeast(0L),
                )
                pullRefreshing = false; syncStarting = false
            }
        }
    }

    // Persists the switch, updates the background schedule with the current interval, and
    // refreshes idle.
    fun automatic(enabled: Boolean) {
        automaticEnabled = enabled
        sync.preferences.edit().putBoolean("automatic", enabled).apply()
        scheduleChecks(enabled, backgroundMinutes)
        // Pending idle changes are dropped while automatic refresh is off.
        if (!enabled) idleChanges.clear()
        updateIdle()
    }
    fun background(minutes: Int) {
        // Values outside BACKGROUND_INTERVALS throw IllegalArgumentException before anything is
        // stored.
        require(minutes in BACKGROUND_INTERVALS)
        backgroundMinutes = minutes
        sync.preferences.edit().putInt("background-minutes", minutes).apply()
        scheduleChecks(automatic, minutes)
    }
    /** Set and persist the swipe action for one side. */
    fun swipe(side: String, action: SwipeAction) {
        // Any side other than "left" or "right" throws before state or preferences change.
        require(side == "left" || side == "right")
        if (side == "left") swipeLeft = action else swipeRight = action
        sync.preferences.edit().putString("swipe-$side", action.name).apply()
    }
    // Delivers the outbox first, then runs a background sync if automatic refresh is on and any
    // account is enabled. It does nothing when offline or busy.
    fun foreground() {
        if (!sync.online() ||
            sync.state.value.active ||
            operationsPending
        ) return
        foregroundRunning = true
        viewModelScope.launch {
            try {
                sync.deliverOutbox()
                if (automatic && snapshot?.accounts?.any(MailAccount::enabled) == true) {
                    sync.synchronize(background = true)
                }
                refresh()
            } catch (exception: Exception) {
                failure(exception); refresh()
            } finally {
                foregroundRunning = false
            }
        }
    }
    // Runs a batch row action such as trash, move, flag or read, marking the rows and a label for
    // the progress display.
    fun action(
        op: String,
        targets: List<MailRow>,
        seen: Boolean? = null,
        starred: Boolean? = null,
        destination: String? = null,
    ) {
        // Skip the batch when any of its rows is online.
        if (targets.any(MailRow::online) || targets.isEmpty() ||
            sync.state.value.active || operationsPending
        ) return
        actionRunning = true
        actionRows = targets.map(MailRow::identity).toSet()
        // For a non-trash, non-move op, `starred` wins over `seen`: starred=false gives
        // "Unflagging", while seen=null with starred=null falls through to "Marking unread".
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

    // The view model's actions that start background work: connecting an account, discovering
    // settings, and changing sync timing, enabled state, windows, cache limit and read delay.
    // Each action runs in the view model scope and reports failures through the shared failure handler.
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
        // Passwords are passed as byte arrays and other text fields are trimmed. After a
        // successful connect, the list refreshes, `done` runs, and a sync starts.
        connecting = true; error = null
        viewModelScope.launch {
            try {
                sync.connect(name.trim(), email.trim(), sender.trim(), imap.trim(), imapUser.trim(), smtp.trim(), smtpUser.trim(), incomingPassword.toByteArray(), outgoingPassword.toByteArray(), protocol, intervalSeconds, deleteAfterDays); refresh(); done(); synchronize()
            } catch (e: Exception) { failure(e) } finally { connecting = false }
        }
    }

    fun discover(email: String, protocol: String, found: (JSONObject) -> Unit) {
        // Discovery is refused while a connect or discovery runs or sync is active.
        if (connecting || sync.state.value.active) return
        connecting = true; error = null
        viewModelScope.launch { discoverAccounts(found, email, protocol) }
    }

    fun accountSync(account: MailAccount, seconds: Int, days: Int?) {
        viewModelScope.launch {
            try {
                // An interval of 0 makes the account ineligible for the idle drain; `updateIdle`
                // reapplies idle settings afterwards.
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
        // Window names outside DOWNLOAD_WINDOWS throw before any request is made.
        require(window in DOWNLOAD_WINDOWS)
        viewModelScope.launch {
            try {
                local(command("sync_window", "account" to account.id, "window" to window))
                refresh()
                if (automatic && sync.online()) {
                    synchronize()
                }
            } catch (e: Exception) { failure(e) }
        }
    }

    fun cacheLimit(gib: Int) {
        viewModelScope.launch {
            // Converting to Long before multiplying keeps large values from overflowing Int: 2 GiB
            // becomes 2147483648 bytes.
            try { local(command("cache_limit", "bytes" to gib.toLong() * 1024L * 1024L * 1024L)); sync.allowanceChanged(); refresh() } catch (e: Exception) { failure(e) }
        }
    }

    fun readDelay(seconds: Int) {
        viewModelScope.launch {
            try { local(command("read_delay", "seconds" to seconds)); refresh() } catch (e: Exception) { failure(e) }
        }
    }

    fun showDrafts() {
        screen = "drafts"
        // The screen switches at once; the list fills in when the repository answers.
        viewModelScope.launch { try { drafts = local(command("drafts")).getJSONArray("drafts").objects() } catch (failure: Exception) { failure(failure) } }
    }

    fun showOutbox() {
        screen = "outbox"
        viewModelScope.launch { try { outbox = local(command("outbox")).getJSONArray("messages").objects(); refresh() } catch (failure: Exception) { failure(failure) } }
    }

    fun retryOutbox(draft: JSONObject) {
        viewModelScope.launch {
            // If the retry request fails, the delivery steps are skipped; a failure while queuing
            // or reloading is reported separately.
            try { local(command("retry_outbox", "id" to draft.getString("id"), "revision" to draft.getLong("revision"))) } catch (failure: Exception) { failure(failure); refresh(); return@launch }
            try { sync.deliveryQueued(); showOutbox(); foreground() } catch (failure: Exception) { failure(failure); refresh() }
        }
    }

    fun returnToDrafts(draft: JSONObject) {
        viewModelScope.launch {
            // The draft is shown again only after the repository accepts the move; any failure
            // reloads the list.
            try { local(command("return_to_drafts", "id" to draft.getString("id"), "revision" to draft.getLong("revision"))) } catch (failure: Exception) { failure(failure); refresh(); return@launch }
            try { showOutbox(); refresh() } catch (failure: Exception) { failure(failure); refresh() }
        }
    }

    // An Outbox item still queued or failed is dropped without sending.
    fun discardQueuedDraft(draft: JSONObject) = outboxChange("discard_outbox", draft)

    // A failed item whose delivery may still have happened is marked as uncertain ("unknown").
    fun markSendUncertain(draft: JSONObject) = outboxChange("mark_uncertain", draft)

    // Sends an Outbox change by draft id and revision, then reloads the Outbox list and the
    // messages.
    private fun outboxChange(op: String, draft: JSONObject) {
        viewModelScope.launch {
            try { local(command(op, "id" to draft.getString("id"), "revision" to draft.getLong("revision"))); showOutbox(); refresh() } catch (failure: Exception) { failure(failure); refresh() }
        }
    }

    // Opens a new draft, or a reply to the open message. Without any sending account, it opens
    // settings and shows an error.
    fun compose(reply: Boolean = false) {
        val snapshot = snapshot
        // A reply prefers the account that owns the message being read; otherwise the current view's account, then any sending account.
        val accountId = if (reply) reader?.getJSONObject("key")?.getString("account_id") else currentView.account
        val accounts = snapshot?.accounts ?: emptyList()
        val account = accounts.firstOrNull { it.id == accountId && it.canSend } ?: accounts.firstOrNull { it.canSend } ?: return accounts().also { error = "Add a sending account to compose mail" }
        val replyKey = if (reply) reader?.getJSONObject("key") else null
        composeReturn = screen
        // For a reply to an online message, the reader's "reply_source" is passed so the draft can
        // be built without a local copy.
        viewModelScope.launch { try { val online = if (reply && reader?.optBoolean("online") == true) reader?.optJSONObject("reply_source") else null; editor = local(command("new_draft", "account" to account.id, "reply" to replyKey, "online_reply" to online)).getJSONObject("draft"); signatureSets[account.id] = local(command("signatures", "account" to account.id)); screen = "compose" } catch (failure: Exception) { failure(failure) } }
    }

    fun editDraft(draft: JSONObject) {
        composeReturn = if (screen == "outbox") "outbox" else "drafts"
        // Drafts opened from the Outbox screen return there; from any other screen they return to
        // "drafts".
        viewModelScope.launch { try { editor = local(command("draft", "id" to draft.getString("id"))).getJSONObject("draft"); signatureSets[editor!!.getString("account_id")] = local(command("signatures", "account" to editor!!.getString("account_id"))); screen = "compose" } catch (failure: Exception) { failure(failure) } }
    }

    // Changing the account goes through `chooseSignature` so the new account's default signature
    // is applied; body edits go through `editedMailBody`.
    fun edit(field: String, value: Any) {
        if (field == "account_id") {
            chooseSignature(null, value.toString())
            return
        }
        editor = editor?.let { document ->
            if (field == "body") editedMailBody(document, value.toString()) else document.copy().put(field, value)
        }
        scheduleDraftSave()
    }

    // Accepts a body document only for the open draft while it is in "draft" or "failed" state and
    // not queued in the outbox. Absent body fields are removed rather than kept.
    fun editBody(document: JSONObject) {
        val current = editor
        if (
            current == null ||
            current.optString("id") != document.optString("id") ||
            current.optString("state") !in listOf("draft", "failed") ||
            !current.isNull("outbox")
        ) return
        val next = current.copy()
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
                // Each new edit cancels this job before the 500 ms pass, so only the last edit of
                // a burst is saved.
                delay(500)
                try {
                    saveEditor()
                } catch (e: Exception) {
                    failure(e)
                }
            }
    }

    // Saves the editor under `draftMutex` and returns the stored draft. It returns null without an
    // editor, or the unsaved copy when the draft is not editable. NonCancellable lets a started
    // save finish even when the next edit cancels `draftJob`. Only the new revision is copied
    // back, so typing during the save is kept.
    private suspend fun saveEditor(): JSONObject? =
        withContext(NonCancellable) {
            draftMutex.withLock {
                val current = editor ?: return@withContext null
                val document = current.copy()
                if (document.optString("state") !in listOf("draft", "failed") || !document.isNull("outbox")) {
                    return@withContext document
                }
                val response = local(
                    command("save_draft", "draft" to document, "expected_revision" to document.getLong("revision"))
                )
                val saved = response.getJSONObject("draft")
                // The revision is written back only while the same draft is still open.
                if (editor?.optString("id") == document.getString("id")) {
                    editor = editor?.copy()?.put("revision", saved.getLong("revision"))
                }
                saved
            }
        }

    // Closes the editor, deleting the draft when `discard` is true and saving it otherwise, then
    // returns to `composeReturn`. While saving is running, it does nothing.
    fun closeEditor(discard: Boolean = false) {
        if (saving || editor == null) return
        draftJob?.cancel()
        saving = true
        viewModelScope.launch {
            try {
                try {
                    draftMutex.withLock {
                        editor?.takeIf { discard }?.let { document ->
                            local(
                                command("delete_draft", "id" to document.getString("id"), "revision" to document.getLong("revision"))
                            )
                        }
                    }
                    // Runs outside the lock above because `saveEditor` takes `draftMutex` itself.
                    if (!discard) saveEditor()
                    editor = null
                    screen = composeReturn
                    if (screen == "drafts") showDrafts() else if (screen == "outbox") showOutbox() else refresh()
                } catch (e: Exception) {
                    // Reload the stored draft so the editor matches what was persisted.
                    val id = editor?.optString("id").orEmpty()
                    // A failed reload leaves the editor unchanged; the original error is still
                    // reported.
                    val current = if (id.isEmpty()) null else runCatching { local(command("draft", "id" to id)).getJSONObject("draft") }.getOrNull()
                    if (current != null) editor = current
                    failure(e)
                }
            } finally {
                saving = false
            }
        }
    }

    // Sending a drafted message: saves the editor, queues the delivery, and reloads the draft when delivery fails.
    fun send() {
        // The pending autosave is cancelled because `saveEditor` below stores the latest state
        // before queuing.
        if (saving || sync.state.value.active) return
        draftJob?.cancel()
        saving = true
        viewModelScope.launch {
            try {
                // A null result means no editor is open, so nothing is queued and the saving flag
                // is simply cleared.
                val draft = saveEditor()
                if (draft != null) {
                    local(command("queue", "id" to draft.getString("id"), "revision" to draft.getLong("revision")))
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
                // A reloaded draft in state "unknown" gets a specific warning instead of the
                // exception message.
                if (editor?.optString("state") == "unknown") error = "Delivery is uncertain. Check Sent or ask the recipient before sending again." else failure(e)
            } finally {
                saving = false
            }
        }
    }

    // Online messages serve attachments from the reader JSON by index; local ones are loaded by
    // key. With no reader, `checkNotNull` throws IllegalStateException.
    suspend fun attachment(index: Int): JSONObject {
        val current = reader
        if (current?.optBoolean("online") == true) return current.getJSONArray("attachments").getJSONObject(index)
        val key = checkNotNull(current) { "Open the message first" }.getJSONObject("key")
        return local(command("attachment", "key" to key, "index" to index))
    }
}
