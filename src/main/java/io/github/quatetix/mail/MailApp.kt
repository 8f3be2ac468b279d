/*
 * Draws the app's top level: MailApp chooses one screen from the model.screen string, gives each
 * screen its system back behaviour, and lays the trash confirmation and error dialogs over
 * whatever screen is showing. The private screens draw the mailboxes list, one view's message
 * list, the drafts and the outbox. They read from MailModel and call back into it, keeping only
 * small remembered UI state of their own. The sync activity is collected once in MailApp and
 * passed down as a State, so MailStatus and the enabled checks read its current value on each
 * recomposition.
 */
package io.github.quatetix.mail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Short name for the holder of the shared composable button, chip and title contents used below,
 * such as Labels.okButton and Labels.appTitle.
 */
private typealias Labels = ComposableSingletonsMailUi

/**
 * The app's screens by model.screen. Each screen but the mailboxes list takes system back.
 */
@Composable
fun MailApp(model: MailModel) {
    val colors = MaterialTheme.colorScheme
    // Collected once here and passed down as a State rather than its value, so each child reads
    // .value itself and recomposes when model.sync.state emits.
    val activity = model.sync.state.collectAsState()
    // Kept here, so the message list holds its place while the reader is open; a new view starts at
    // the top.
    val listState = rememberSaveable(model.currentView.identity, saver = LazyListState.Saver) { LazyListState() }
    // Composed on every screen, outside the when, so it takes part whatever screen is open.
    MailNotificationPermission(model)
    Surface(Modifier.fillMaxSize(), color = colors.background) {
        Box(Modifier.fillMaxSize().systemBarsPadding()) {
            // Any screen string not matched below, including an unknown one, falls through to the
            // mailboxes list; "compose" registers no back handler here.
            when (model.screen) {
                "messages" -> {
                    // Back leaves selection mode first; only a second back, with no selection
                    // mode, returns to the mailboxes.
                    BackHandler { if (model.selecting) model.selectMode(false) else model.mailboxes() }
                    MessagesScreen(model, activity, listState)
                }
                "reader" -> {
                    BackHandler(onBack = model::readerBack)
                    MailReader(model)
                }
                "compose" -> MailComposer(model)
                "drafts" -> {
                    BackHandler(onBack = MailboxesAction(model))
                    DraftsScreen(model)
                }
                "outbox" -> {
                    BackHandler(onBack = MailboxesAction(model))
                    OutboxScreen(model, activity)
                }
                "accounts" -> {
                    // MailAccounts' own handler, composed later, takes back while a section or the
                    // wizard is open.
                    BackHandler(onBack = model::closeSettings)
                    MailAccounts(model)
                }
                else -> MailboxesScreen(model, activity)
            }
        }
    }
    // The dialog shows while pendingTrash holds any rows, and is composed after the Surface so it
    // overlays every screen; dismissing it outside the buttons goes to the same
    // MailModelCancelTrash handler as Cancel.
    if (model.pendingTrash.isNotEmpty()) {
        // Picks the wording: a count of 1 gives the singular sentence, while 3 gives "3 messages
        // move to their accounts' Trash folders."
        val count = model.pendingTrash.size
        AlertDialog(
            onDismissRequest = MailModelCancelTrash(model),
            confirmButton = {
                TextButton(
                    MailModelConfirmPendingTrash(model),
                    Modifier.testTag("confirm-move-to-trash"),
                    content = Labels.confirmTrashButton,
                )
            },
            dismissButton = {
                TextButton(
                    MailModelCancelTrash(model),
                    Modifier.testTag("cancel-move-to-trash"),
                    content = Labels.cancelTrashButton,
                )
            },
            modifier = Modifier.testTag("confirm-trash-dialog"),
            title = { Text("Move to Trash?") },
            text = { Text(if (count == 1) "The message moves to its account's Trash folder." else "$count messages move to their accounts' Trash folders.") },
        )
    }
    // Shown while model.error is non-null; both the OK button and an outside dismissal go through
    // MailModelClearError. Composed after the trash dialog, so it sits above it when both are
    // present.
    model.error?.let { error ->
        AlertDialog(
            onDismissRequest = MailModelClearError(model),
            confirmButton = {
                TextButton(MailModelClearError(model), Modifier.testTag("dismiss-mail-error"), content = Labels.okButton)
            },
            modifier = Modifier.testTag("mail-error-dialog"),
            text = { Text(error, Modifier.testTag("mail-error")) },
        )
    }
}

/**
 * Shared header of the Drafts and Outbox screens: a back button, a one-line title that takes the
 * width left over through weight(1f), and optional trailing actions.
 */
@Composable
private fun ScreenHeader(title: String, back: () -> Unit, backTag: String, actions: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The back button's label is always "Mailboxes", whatever the title; only its test tag
        // varies per screen.
        CircleAction("back", "Mailboxes", back, modifier = Modifier.testTag(backTag))
        Text(
            title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Composed after the weighted title, so the actions always end up at the row's far end.
        actions()
    }
}

/**
 * The status line of model.sync.state, with Cancel while an operation runs, and the cache-full
 * notice.
 */
@Composable
private fun MailStatus(model: MailModel, activity: State<MailActivity>) {
    val colors = MaterialTheme.colorScheme
    // Read once per composition; every change to the sync state recomposes this status line.
    val current = activity.value
    Row(
        Modifier.fillMaxWidth().heightIn(min = 36.dp).padding(horizontal = 20.dp).testTag("mail-status"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The small spinner appears only while an operation is active.
        if (current.active) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
        // Uses the error colour whenever current.failure is set, even when the text itself does
        // not say so; longer text is cut at two lines.
        Text(
            current.text,
            Modifier.weight(1f).testTag("mail-status-text"),
            color = if (current.failure != null) colors.error else colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (current.active) {
            // Cancel shows for the whole active time, but stays disabled until current.operation
            // is non-null.
            TextButton(
                MailSyncCancel(model.sync),
                Modifier.heightIn(min = 28.dp).testTag("cancel-mail-operation"),
                enabled = current.operation != null,
                contentPadding = PaddingValues(horizontal = 8.dp),
                content = Labels.cancelOperationButton,
            )
        } else if ("Outbox" in current.text && model.screen != "outbox") {
            // Shown only when the status is idle, its text contains "Outbox", and the outbox
            // screen is not already open.
            TextButton(
                model::showOutbox,
                Modifier.heightIn(min = 28.dp).testTag("view-outbox"),
                contentPadding = PaddingValues(horizontal = 8.dp),
                content = Labels.viewOutboxButton,
            )
        }
    }
    // Either source triggers the notice: the snapshot's cacheFull flag or the live activity's
    // cacheLimited flag.
    if (model.snapshot?.cacheFull == true || current.cacheLimited) {
        Surface(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag("cache-full-notice"),
            shape = RoundedCornerShape(16.dp),
            color = colors.errorContainer,
        ) {
            Row(Modifier.padding(start = 16.dp, end = 8.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Offline storage is full. Older mail stays on the server until the limit is raised.",
                    Modifier.weight(1f),
                    color = colors.onErrorContainer,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Opens settings straight at the "storage" section.
                TextButton({ model.openSettings("storage") }, Modifier.testTag("storage-settings"), content = Labels.storageSettingsButton)
            }
        }
    }
}

/**
 * One tappable row of the mailboxes card; the count shows only when it is non-null and above zero,
 * so 0 and null both hide it.
 */
@Composable
private fun MailboxLink(title: String, count: Int?, tag: String, open: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().clickable(onClick = open).testTag(tag).padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = colors.onSurface, fontWeight = FontWeight.SemiBold)
        // The three fixed views pass null here, so they never show a number.
        if (count != null && count > 0) Text("$count", color = colors.onSurfaceVariant)
    }
}

/**
 * The start screen: title row with settings and compose, the status line, then one lazy list
 * holding the no-account prompt or refresh button, the fixed views card, and each account's header
 * followed by its visible folder rows.
 */
@Composable
private fun MailboxesScreen(model: MailModel, activity: State<MailActivity>) {
    val colors = MaterialTheme.colorScheme
    val snapshot = model.snapshot
    // An absent snapshot gives empty lists, so the screen shows the no-account prompt until the
    // first snapshot arrives.
    val accounts = snapshot?.accounts.orEmpty()
    val folders = snapshot?.folders.orEmpty()
    // Identities of the folders the user has expanded, shared by all accounts' folder trees; plain
    // remember, so it is not restored after the activity is recreated.
    val expandedFolders = remember { mutableStateOf(listOf<String>()) }
    Column(Modifier.fillMaxSize().testTag("mailboxes")) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp, top = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(Modifier.weight(1f).testTag("mail-title")) {
                ProvideTextStyle(MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)) {
                    Labels.appTitle()
                }
            }
            TextButton(AccountsAction(model), Modifier.testTag("open-settings"), content = Labels.settingsButton)
            CircleAction("compose", "Compose", { model.compose() }, modifier = Modifier.testTag("compose-mail"))
        }
        MailStatus(model, activity)
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).testTag("mailbox-list"),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        ) {
            // This item and the refresh item below use opposite conditions, so exactly one of them
            // appears.
            if (accounts.isEmpty()) item(key = "no-accounts") {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("No mail account yet", style = MaterialTheme.typography.titleMedium, color = colors.onBackground)
                    Text("Add an IMAP or POP3 account to read and send mail.", color = colors.onSurfaceVariant, textAlign = TextAlign.Center)
                    Button({ model.openSettings("accounts") }, Modifier.testTag("add-account"), content = Labels.addAccountButton)
                }
            }
            if (accounts.isNotEmpty()) item(key = "refresh-all") {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Enabled only if at least one account is enabled and nothing is running or
                    // waiting; for example, a single disabled account keeps it off.
                    TextButton(
                        { model.synchronize() },
                        Modifier.testTag("refresh-all-accounts"),
                        enabled = accounts.any { it.enabled } && !activity.value.active && !model.operationsPending,
                        content = Labels.refreshAllButton,
                    )
                }
            }
            // The views card appears even with no accounts, below the prompt.
            item(key = "views") {
                Surface(shape = RoundedCornerShape(24.dp), color = colors.surface) {
                    Column {
                        MailboxLink(MailView.inboxes.title, null, "mailbox-all-inboxes") { model.open(MailView.inboxes) }
                        HorizontalDivider(color = colors.outline.copy(alpha = 0.3f))
                        MailboxLink(MailView.unread.title, null, "mailbox-unread") { model.open(MailView.unread) }
                        HorizontalDivider(color = colors.outline.copy(alpha = 0.3f))
                        MailboxLink(MailView.flagged.title, null, "mailbox-flagged") { model.open(MailView.flagged) }
                        HorizontalDivider(color = colors.outline.copy(alpha = 0.3f))
                        // Drafts and Outbox take their counts from the snapshot, so both show no
                        // number while the snapshot is null.
                        MailboxLink("Drafts", snapshot?.drafts, "open-drafts", model::showDrafts)
                        HorizontalDivider(color = colors.outline.copy(alpha = 0.3f))
                        MailboxLink("Outbox", snapshot?.outbox, "open-outbox", model::showOutbox)
                    }
                }
            }
            // Each account adds one header item keyed by its id, then its own folder rows, so the
            // list order follows the accounts list.
            accounts.forEach { account ->
                item(key = "account:${account.id}") {
                    // The clickable area sits between the two paddings, so the outer top and
                    // bottom spacing does not react to taps.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 20.dp, bottom = 8.dp)
                            .clickable { model.open(MailView.account(account)) }
                            .testTag("account-inbox:${account.email}")
                            .padding(horizontal = 4.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Avatar(account.email)
                        Column(Modifier.weight(1f)) {
                            Text(account.name, color = colors.onBackground, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // A disabled account keeps its row and stays tappable; only the
                            // subtitle changes from "Inbox" to "Disabled".
                            Text(
                                if (account.enabled) "Inbox \u00b7 ${account.email}" else "Disabled \u00b7 ${account.email}",
                                color = colors.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // Builds this account's folder tree from all folders and keeps only the rows that
                // the expanded set makes visible.
                val rows = visibleMailFolders(mailFolderTree(folders, account.id), expandedFolders.value.toSet())
                // The "Folders" label goes above the first top-level folder without a standard role.
                val custom = rows.firstOrNull { it.depth == 0 && !it.node.standard }?.node?.identity.orEmpty()
                // Keys each folder row by its node identity, looked up by index in rows.
                val folderKey = MailboxItemKey({ _, row -> (row as MailFolderTreeRow).node.identity }, rows)
                // An index whose key lookup gives null falls back to the index itself as its key.
                items(rows.size, { index -> folderKey(index) ?: index }, MailboxItemContentType(rows)) { index ->
                    MailboxItemContent(rows, rows, colors, custom, expandedFolders, model, index)
                }
            }
        }
    }
}

/**
 * The list of one view: a header that switches to selection mode, search or bulk actions, the
 * status line, and a pull-to-refresh message list with paging, swipe-to-trash tracking and a move
 * sheet.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun MessagesScreen(model: MailModel, activity: State<MailActivity>, listState: LazyListState) {
    val colors = MaterialTheme.colorScheme
    val context = LocalContext.current
    val view = model.currentView
    // Filled by messageListTrashAnchor whenever the messages or swiped rows change, and read
    // during scrolling by TrashScrollObserver attached to the list.
    val trashAnchor = remember { mutableStateOf<Triple<String, List<String>, Int?>?>(null) }
    // The row whose move sheet is open; null means no sheet.
    val moveTarget = remember { mutableStateOf<MailRow?>(null) }
    // Identities of the messages loaded when a pull-to-refresh started; null outside a pull.
    val pullHeads = remember { mutableStateOf<Set<String>?>(null) }
    // Runs again each time the view's identity changes, handing the move target to
    // messageListMoveTarget.
    LaunchedEffect(view.identity) { messageListMoveTarget(moveTarget) }
    // Restarts on any change of messages, pull state or loading, so messageListPullHeads sees each
    // step of a pull.
    LaunchedEffect(model.messages, model.pullRefreshing, model.loading) { messageListPullHeads(pullHeads, model, listState) }
    LaunchedEffect(model.messages, model.swipedTrashRows) { messageListTrashAnchor(model, listState, trashAnchor) }
    // Keyed on listState and model, so the collector restarts when a new view brings a new saved
    // list state.
    LaunchedEffect(listState, model) {
        // snapshotFlow emits only when this list differs from the last one, so messageListLoadMore
        // runs when the last visible index, message count, loading flag or hasMore changes, not on
        // every frame.
        snapshotFlow {
            listOf(listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index, model.messages.size, model.loading, model.hasMore)
        }.collect { messageListLoadMore(model, listState) }
    }
    // One gate for the bulk actions and the folder sync: no active operation and none pending.
    val idle = !activity.value.active && !model.operationsPending
    Column(Modifier.fillMaxSize().testTag("messages")) {
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // In selection mode the header shows the selected count and a Done button in place of
            // back, title, select and compose.
            if (model.selecting) {
                CircleAction("close", "Done selecting", { model.selectMode(false) }, modifier = Modifier.testTag("selection-done"))
                Text("${model.selected.size} selected", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            } else {
                CircleAction("back", "Mailboxes", MailboxesAction(model), modifier = Modifier.testTag("messages-back"))
                Text(
                    view.title,
                    Modifier.weight(1f).testTag("messages-title"),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Selection mode can only start when some messages are loaded.
                CircleAction("check", "Select messages", { model.selectMode(true) }, model.messages.isNotEmpty(), Modifier.testTag("select-messages"))
                CircleAction("compose", "Compose", { model.compose() }, modifier = Modifier.testTag("compose-mail"))
            }
        }
        if (model.selecting) {
            // Only loaded messages are acted on; a selected identity with no loaded row is left
            // out of targets.
            val targets = model.messages.filter { it.identity in model.selected }
            // Read, Unread and Trash stay disabled until something is selected and the app is
            // idle.
            val canAct = targets.isNotEmpty() && idle
            FlowRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton({ model.action("flags", targets, seen = true) }, Modifier.testTag("selection-read"), canAct, content = Labels.selectionReadButton)
                TextButton({ model.action("flags", targets, seen = false) }, Modifier.testTag("selection-unread"), canAct) { Text("Unread") }
                // Trash passes the targets to requestTrash; the confirmation dialog in MailApp
                // shows whenever pendingTrash is non-empty.
                TextButton({ model.requestTrash(targets) }, Modifier.testTag("selection-trash"), canAct, content = Labels.selectionTrashButton)
                // Select loaded does not wait for idle; it needs only loaded messages.
                TextButton(model::selectAll, Modifier.testTag("select-loaded-messages"), model.messages.isNotEmpty(), content = Labels.selectLoadedButton)
            }
        } else {
            // The field shows model.query and hands each edit to SearchAction.
            OutlinedTextField(
                model.query,
                SearchAction(model),
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("mail-search"),
                placeholder = { Text("Search mail") },
                leadingIcon = { MailIcon("search", Modifier.size(18.dp), colors.onSurfaceVariant) },
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
            )
            FlowRow(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // These two chips both read serverSearch, so exactly one of them is selected at a
                // time.
                FilterChip(!model.serverSearch, { model.searchMode(false) }, Labels.onDeviceLabel, Modifier.testTag("search-on-device"))
                FilterChip(model.serverSearch, { model.searchMode(true) }, Labels.onServerLabel, Modifier.testTag("search-on-server"))
                // Toggles searchAll while passing the current serverSearch back unchanged.
                FilterChip(model.searchAll, { model.searchMode(model.serverSearch, !model.searchAll) }, Labels.allMailLabel, Modifier.testTag("search-all-mail"))
                // Folder sync is offered only for views tied to one account.
                if (view.account != null) {
                    TextButton({ model.synchronize(folder = true) }, Modifier.testTag("sync-folder"), idle, content = Labels.syncFolderButton)
                }
            }
        }
        MailStatus(model, activity)
        PullToRefreshBox(
            model.pullRefreshing,
            {
                // Records the identities loaded before the pull, before asking for the sync, so
                // messageListPullHeads has the earlier set to compare with.
                pullHeads.value = model.messages.map { it.identity }.toSet()
                model.synchronize(pull = true)
            },
            Modifier.fillMaxWidth().weight(1f).testTag("message-pull-refresh"),
        ) {
            // The nested-scroll observer sees the list's scroll deltas together with the current
            // trashAnchor.
            LazyColumn(
                Modifier.fillMaxSize().nestedScroll(TrashScrollObserver(trashAnchor)).testTag("message-list"),
                state = listState,
            ) {
                val items = model.messages
                // Called, not handed over: a class implementing a composable function type has no
                // working generic invoke bridge.
                val item = MessageListItem(items, model, listState, activity, trashAnchor, moveTarget, colors, context)
                // Rows are keyed by MailRow identity, so row state such as a swipe follows the
                // message when rows above it change; all rows share a null content type.
                items(
                    items.size,
                    ItemKeyLookup({ (it as MailRow).identity }, items),
                    ItemContentTypeLookup(NullContentType, items),
                ) { index -> item(this, index) }
                // Loading takes precedence: the empty text appears only when nothing is loading
                // and no rows exist, and it reads "No matching messages" when a query is typed.
                if (model.loading) item(key = "loading") {
                    LinearProgressIndicator(Modifier.fillMaxWidth().padding(20.dp).testTag("message-list-loading"))
                } else if (items.isEmpty()) item(key = "empty") {
                    Text(
                        if (model.query.isBlank()) "No messages" else "No matching messages",
                        Modifier.fillMaxWidth().padding(32.dp).testTag("message-list-empty"),
                        color = colors.onSurfaceVariant,
                    )
                }
            }
        }
    }
    // Drawn outside the column, above the list; dismissing the sheet clears moveTarget, which
    // removes it.
    moveTarget.value?.let { target -> MoveMailSheet(model, target) { moveTarget.value = null } }
}

/**
 * Lists saved drafts from model.drafts, with compose in the header and back to the mailboxes.
 */
@Composable
private fun DraftsScreen(model: MailModel) {
    val colors = MaterialTheme.colorScheme
    val drafts = model.drafts
    Column(Modifier.fillMaxSize().testTag("drafts")) {
        ScreenHeader("Drafts", MailboxesAction(model), "drafts-back") {
            CircleAction("compose", "Compose", { model.compose() }, modifier = Modifier.testTag("compose-mail"))
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp).testTag("draft-list")) {
            // With no drafts, the list holds only this text, since the items call below then adds
            // zero rows.
            if (drafts.isEmpty()) item(key = "empty") {
                Text("No drafts", Modifier.padding(vertical = 32.dp), color = colors.onSurfaceVariant)
            }
            // Each draft must hold a string "id", which keys its row.
            items(
                drafts.size,
                DraftListKeyAt({ (it as JSONObject).getString("id") }, drafts),
                DraftListContentTypeAt(DraftListNullContentType, drafts),
            ) { index ->
                DraftListItemContent(drafts, index, model, colors)
            }
        }
    }
}

/**
 * Lists the queued and other outbox entries with the status line and a button that starts sending.
 */
@Composable
private fun OutboxScreen(model: MailModel, activity: State<MailActivity>) {
    val colors = MaterialTheme.colorScheme
    val outbox = model.outbox
    Column(Modifier.fillMaxSize().testTag("outbox")) {
        ScreenHeader("Outbox", MailboxesAction(model), "outbox-back") {
            // Send is enabled only when some entry's "state" is "queued" and nothing is running or
            // pending; it calls model.foreground.
            TextButton(
                model::foreground,
                Modifier.testTag("send-queued"),
                enabled = outbox.any { it.optString("state") == "queued" } && !activity.value.active && !model.operationsPending,
                content = Labels.sendQueuedButton,
            )
        }
        MailStatus(model, activity)
        LazyColumn(
            Modifier.fillMaxSize().testTag("outbox-list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The empty text is its own keyed item, alongside zero outbox rows.
            if (outbox.isEmpty()) item(key = "empty") {
                Text("Outbox is empty", Modifier.padding(16.dp), color = colors.onSurfaceVariant)
            }
            // The row content is built once per list build and then called for each index, like
            // the message list.
            val item = OutboxListItemsContent(outbox, colors, model, activity)
            // Rows are keyed by each entry's "id" string, so every outbox entry needs one.
            items(
                outbox.size,
                OutboxListItemsKeyFn({ (it as JSONObject).getString("id") }, outbox),
                OutboxListItemsContentType(OutboxListItemsNullContentType, outbox),
            ) { index -> item(this, index) }
        }
    }
}
