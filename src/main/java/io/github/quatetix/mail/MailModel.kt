package io.github.quatetix.mail

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class MailModel(
    application: Application,
    private val saved: SavedStateHandle,
    val sync: MailSync = MailSync.get(application),
    private val scheduleChecks: (Boolean, Int) -> Unit = { manual, interval ->
        MailScheduling.update(
            application,
            manual,
            interval
        )
    }
) : AndroidViewModel(application) {
    private val repository = sync.repository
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
    private var settingsReturnScreen = "mailboxes"
    var query by mutableStateOf("")
        private set
    var serverSearch by mutableStateOf(false)
        private set
    var searchAll by mutableStateOf(false)
        private set
    var reader by mutableStateOf<JSONObject?>(null)
        internal set
    var imagePermissionBusy by mutableStateOf(false)
        internal set
    var editor by mutableStateOf<JSONObject?>(null)
        private set
    val signatureSets = mutableStateMapOf<String, JSONObject>()
    var signatureBusy by mutableStateOf(false)
        private set
    private var signatureLoadGeneration = 0
    internal var cursor: JSONObject? = null
    private var drafts by mutableStateOf(emptyList<MailRow>())
    private var outbox by mutableStateOf(emptyList<MailRow>())
    private var selected by mutableStateOf(emptySet<String>())
    private var selecting by mutableStateOf(false)
    private var error by mutableStateOf<String?>(null)
    private var loading by mutableStateOf(false)
    private var saving by mutableStateOf(false)
    private var connecting by mutableStateOf(false)
    private var hasMore by mutableStateOf(false)
    private var pullRefreshing by mutableStateOf(false)
    private var actionRows by mutableStateOf(emptySet<String>())
    private var actionLabel by mutableStateOf("")
    private var actionRunning by mutableStateOf(false)
    private var pendingTrash by mutableStateOf(emptyList<MailRow>())
    private var swipedTrashRows by mutableStateOf(emptySet<String>())
    private var trashPreferenceSaving by mutableStateOf(false)
    // Left swipe defaults to trash and right swipe defaults to flag when nothing is stored.
    private var swipeLeft by mutableStateOf(
        SwipeAction.read(
            sync.preferences,
            "left",
            SwipeAction.TRASH
        )
    )
    private var swipeRight by mutableStateOf(
        SwipeAction.read(
            sync.preferences,
            "right",
            SwipeAction.FLAG
        )
    )
    // Preference defaults are notifications on, previews off, automatic on and IMAP IDLE on.
    private var backgroundMinutes by mutableStateOf(backgroundInterval(sync.preferences))
    private var notificationsEnabled by mutableStateOf(
        sync.preferences.getBoolean(
            "notifications",
            true
        )
    )
    private var notificationPreviews by mutableStateOf(
        sync.preferences.getBoolean(
            "notification-previews",
            false
        )
    )
    private var notificationsAllowed by mutableStateOf(MailNotifications.allowed(application))
    private var backgroundRestricted by mutableStateOf(androidBackgroundRestricted(application))
    private var batteryOptimized by mutableStateOf(androidBatteryOptimized(application))
    private var syncStarting by mutableStateOf(false)
    private val draftMutex = Mutex()
    private var composeReturn = "messages"
    internal var generation = 0
    private var foregroundRunning by mutableStateOf(false)
    private var automaticEnabled by mutableStateOf(
        sync.preferences.getBoolean(
            "automatic",
            true
        )
    )
    private var imapIdle by mutableStateOf(
        sync.preferences.getBoolean(
            "imap-idle",
            true
        )
    )
    // Per-account IDLE choices are stored as "imap-idle-account:<account>" preferences.
    private val accountIdleChoices = mutableStateMapOf<String, Boolean>().apply {
        // Preferences are scanned once, at construction. The key text after the prefix becomes the
        // account, and only Boolean values are kept.
        sync.preferences.all.forEach { (key, value) ->
            if (key.startsWith("imap-idle-account:") && value is Boolean) {
                this[key.removePrefix("imap-idle-account:")] = value
            }
        }
    }
    private var idleRefreshing by mutableStateOf(false)
    private val idleChanges = linkedSetOf<String>()
    private var draftJob: Job? = null
    private var onlineJob: Job? = null
    private var folderCheck: Job? = null
    private var searchJob: Job? = null
    private var idleDrain: Job? = null
    private var networkGeneration = 0L
    private var visible = false
    private var onlineCallActive = false
    internal var readerGeneration = 0
    private val idle = MailIdle(
        scope = viewModelScope,
        wait = { account: MailAccount -> sync.waitForChanges(account) },
        callback = ::idleChanged
    )

    // This block runs after every property initializer above it, including idle and the
    // preference-backed state that refresh may read. Moving it higher would run refresh against
    // uninitialized fields.
    init {
        refresh()
    }

    // A blank query never goes to the server, even with server search turned on.
    val isOnlineSearch get() = serverSearch && query.isNotBlank()

    // Searching all with an account-bound view gives an Account object for that account id.
    // Searching all without an account gives the string "All". Otherwise the view's own scope is
    // used, which is why the type is Any.
    internal val searchScope: Any
        get() = if (searchAll) currentView.account?.let { account ->
            JSONObject().put("Account", JSONObject().put("account_id", account))
        } ?: "All" else currentView.scope

    fun loadSignatures(account: String) {
        // Each call takes a new number. The counter is shared by all accounts, so a reply is
        // dropped once any later load starts, even one for a different account.
        val request = ++signatureLoadGeneration
        viewModelScope.launch {
            try {
                // A stored set with no revision yet counts as -1, so the first reply always lands.
                // A reply with the same revision replaces the stored one.
                val result = local(command("signatures", "account" to account))
                // Only the latest request may store its result, and never over a newer revision.
                if (request == signatureLoadGeneration &&
                    (signatureSets[account]?.getJSONObject("set")?.getLong("revision") ?: -1L) <=
                    result.getJSONObject("set").getLong("revision")
                ) signatureSets[account] = result
            } catch (exception: Exception) {
                failure(exception)
            }
        }
    }

}
