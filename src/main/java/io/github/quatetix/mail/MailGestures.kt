/*
 * Provides a swipeable mail row and a bottom sheet for moving a message to another folder, plus
 * the folder search and small state helpers they use. SwipeMailRow wraps a Material3
 * SwipeToDismissBox. Raw touch events feed a MailSwipeIntent and a set of flags, and onDismiss
 * runs the revealed action only after a deliberate release. A Trash dismissal can stay on screen
 * until the caller turns trashDismissed back off. MoveMailSheet reads folders from the model
 * snapshot and lists either the expandable folder tree or folderSearch results. It keeps the
 * search text, expanded nodes and picked folder in MutableState objects that the list items and
 * the helpers at the end also read and write.
 */
package io.github.quatetix.mail

import android.view.MotionEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.motionEventSpy
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.quatetix.shared.settings.AuroraTextAction
import kotlinx.coroutines.launch
import java.text.Normalizer
import java.util.Locale

/**
 * Decomposes to NFD, strips every run of combining marks and lowercases with the root locale, so
 * accents and case never affect matching; for example "Réçu" becomes "recu".
 */
private fun folderSearchNormalized(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)

/**
 * Splits the query on whitespace, slash, dot, underscore and hyphen and drops blank pieces, so
 * "Work/Réçu" gives the terms "work" and "recu". A folder is kept only if it belongs to the
 * account, is selectable, is not the current folder, and its normalized name contains every term.
 * An empty or blank query gives no terms, so all() is true and every eligible folder is kept.
 */
fun folderSearch(folders: List<MailFolder>, account: String, current: String, query: String): List<MailFolder> {
    val terms = folderSearchNormalized(query).split(Regex("[\\s/._-]+")).filter { it.isNotBlank() }
    return folders.filter {
        it.account == account && it.selectable && it.name != current &&
            terms.all { term -> folderSearchNormalized(it.name).contains(term) }
    }.let(::orderedFolders)
}

/**
 * A starred row shows "Unflag" for FLAG so the label matches what the action will do; every other
 * action uses its own label.
 */
fun swipeActionLabel(action: SwipeAction, row: MailRow): String =
    if (action == SwipeAction.FLAG && row.starred) "Unflag" else action.label

@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
internal fun SwipeMailRow(
    row: MailRow,
    left: SwipeAction,
    right: SwipeAction,
    enabled: Boolean,
    pendingLabel: String? = null,
    modifier: Modifier = Modifier,
    retainTrashDismissal: Boolean = false,
    trashDismissed: Boolean = false,
    collapseTrash: Boolean = false,
    perform: (SwipeAction, MailRow) -> Boolean,
    content: @Composable () -> Unit,
) {
    // These rememberUpdatedState holders let the long-lived lambdas below (onDismiss, the
    // accessibility actions, action()) read the latest row, callback and settings instead of
    // values captured at an earlier composition.
    val currentRow by rememberUpdatedState(row)
    val currentPerform by rememberUpdatedState(perform)
    val currentLeft by rememberUpdatedState(left)
    val currentRight by rememberUpdatedState(right)
    val currentEnabled by rememberUpdatedState(enabled)
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val currentRtl by rememberUpdatedState(rtl)

    // A start-to-end swipe reveals the right action in LTR and the left one in RTL.
    fun action(value: SwipeToDismissBoxValue): SwipeAction =
        if ((value == SwipeToDismissBoxValue.StartToEnd) != currentRtl) currentRight else currentLeft

    // Keyed on row.identity, so a different message in this slot starts settled instead of
    // inheriting another row's swipe. The positional threshold is half the anchor distance, so a
    // swipe must pass the midpoint to dismiss.
    val dismissState = remember(row.identity) {
        SwipeToDismissBoxState(SwipeToDismissBoxValue.Settled, positionalThreshold = { it * .5f })
    }
    val base = LocalViewConfiguration.current
    // Doubles touch slop for the swipe box and its content through the CompositionLocalProvider
    // below; a base slop of 8 px becomes 16 px, so short or diagonal drags start a swipe less
    // easily.
    val configuration = remember(base) { object : ViewConfiguration by base {
        override val touchSlop: Float = base.touchSlop * 2f
    } }
    // The intent tracker gets the original, undoubled slop and is rebuilt for a new row or a new
    // slop.
    val intent = remember(row.identity, base.touchSlop) { MailSwipeIntent(base.touchSlop) }
    // Row width in pixels from onSizeChanged, passed to deliberateRelease on ACTION_UP; it stays 0
    // until the first layout.
    var rowWidth by remember { mutableStateOf(0f) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // deliberate is set on release and read once by onDismiss. cancelled blocks the ready state
    // and deliberate releases until the next ACTION_DOWN. finishing guards against running an
    // action twice while one completes. awaitingTrash marks a row kept dismissed for Trash.
    // hapticSent limits the haptic buzz to one per swipe.
    var deliberate by remember { mutableStateOf(false) }
    var cancelled by remember { mutableStateOf(false) }
    var finishing by remember { mutableStateOf(false) }
    var awaitingTrash by remember { mutableStateOf(false) }
    var hapticSent by remember { mutableStateOf(false) }
    val direction = dismissState.dismissDirection
    // When the caller sets trashDismissed, the row animates off in whichever direction reveals
    // TRASH: start-to-end if that side maps to TRASH, otherwise end-to-start. When the flag turns
    // off while a row is still waiting, the row is reset. The finally block clears both flags even
    // if the reset animation is cancelled.
    LaunchedEffect(trashDismissed) {
        if (trashDismissed && !finishing) {
            finishing = true
            awaitingTrash = true
            dismissState.dismiss(
                if (action(SwipeToDismissBoxValue.StartToEnd) == SwipeAction.TRASH)
                    SwipeToDismissBoxValue.StartToEnd else SwipeToDismissBoxValue.EndToStart,
            )
        } else if (!trashDismissed && awaitingTrash) {
            try {
                dismissState.reset()
            } finally {
                awaitingTrash = false
                finishing = false
            }
        }
    }
    // NONE while settled, so the background shows no icon or label until a drag picks a direction.
    val revealedAction = if (direction == SwipeToDismissBoxValue.Settled) SwipeAction.NONE else action(direction)
    // Ready means the tracker judged the drag horizontal, no cancel has occurred, the side has an
    // action, and the swipe is past the threshold, so the target value is no longer Settled.
    val ready = intent.horizontal && !cancelled && revealedAction != SwipeAction.NONE &&
        dismissState.targetValue != SwipeToDismissBoxValue.Settled
    // Re-arms the haptic only when the row returns to settled, so crossing the threshold back and
    // forth in one drag buzzes once.
    LaunchedEffect(direction) { if (direction == SwipeToDismissBoxValue.Settled) hapticSent = false }
    LaunchedEffect(ready) {
        if (ready && !hapticSent && !finishing) {
            hapticSent = true
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
    val colors = MaterialTheme.colorScheme
    val label = swipeActionLabel(revealedAction, row)
    // Trash uses the error colour, Flag a fixed amber, Move the primary colour, and anything else
    // the background.
    val color = when (revealedAction) {
        SwipeAction.TRASH -> colors.error
        SwipeAction.FLAG -> listColor("amber")
        SwipeAction.MOVE -> colors.primary
        else -> colors.background
    }
    val accent = when (revealedAction) {
        SwipeAction.TRASH -> colors.onError
        SwipeAction.FLAG -> AuroraTokens.lightText
        else -> colors.onPrimary
    }
    // Picks black for a light accent (luminance above 0.5) and white otherwise. Before the
    // threshold the fill is tinted 6% toward that contrast, and at the threshold it snaps to the
    // full action colour over 120 ms.
    val contrast = if (accent.luminance() > .5f) Color.Black else Color.White
    val animatedColor by animateColorAsState(if (!ready) lerp(color, contrast, .06f) else color, tween(120), label = "swipe-color")
    val iconScale by animateFloatAsState(if (ready) 1.12f else .94f, tween(120), label = "swipe-icon")
    // Falls back to 0 when the offset cannot be read yet. Any movement over 1 px counts as
    // swiping, which drives the rounded clip, the shadow and the accessibility description.
    val offset = runCatching { dismissState.requireOffset() }.getOrDefault(0f)
    val swiping = kotlin.math.abs(offset) > 1f
    // When the caller sets collapseTrash, the row shrinks to zero height from the top over 180 ms,
    // and it expands back if the flag clears.
    AnimatedVisibility(
        visible = !collapseTrash,
        modifier = modifier,
        enter = expandVertically(tween(180), Alignment.Top),
        exit = shrinkVertically(tween(180), Alignment.Top),
    ) {
        CompositionLocalProvider(LocalViewConfiguration provides configuration) {
            SwipeToDismissBox(
                dismissState,
                {
                    Box(
                        Modifier.fillMaxSize()
                            .background(Brush.horizontalGradient(listOf(animatedColor, lerp(animatedColor, contrast, .06f)))),
                        contentAlignment = if (direction == SwipeToDismissBoxValue.StartToEnd) Alignment.CenterStart else Alignment.CenterEnd,
                    ) {
                        if (revealedAction != SwipeAction.NONE) Column(
                            Modifier.width(132.dp).padding(horizontal = 8.dp, vertical = 4.dp).testTag("swipe-reveal:${row.identity}"),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box(
                                Modifier.size(34.dp)
                                    .graphicsLayer {
                                        scaleX = iconScale
                                        scaleY = iconScale
                                    }
                                    .clip(CircleShape)
                                    .background(accent.copy(alpha = .12f))
                                    .border(if (ready) 1.5.dp else 0.dp, if (ready) accent.copy(alpha = .7f) else Color.Transparent, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                MailIcon(revealedAction.icon, Modifier.size(23.dp), accent)
                            }
                            Text(label, color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp, maxLines = 1)
                            // While a Trash dismissal waits, the hint shows the caller's pending
                            // label or a default message; otherwise it tells the user to keep
                            // swiping or to release.
                            Text(
                                if (trashDismissed) pendingLabel ?: "Awaiting confirmation"
                                else if (ready) "Release to ${label.lowercase()}" else "Keep swiping",
                                color = accent,
                                fontSize = 11.sp,
                                lineHeight = 14.sp,
                                maxLines = 1,
                            )
                        }
                    }
                },
                modifier = Modifier
                    .clipToBounds()
                    .onSizeChanged { rowWidth = it.width.toFloat() }
                    .motionEventSpy { event ->
                        when (event.actionMasked) {
                            // A new touch clears both flags and restarts the tracker from raw
                            // screen coordinates, so each gesture is judged on its own.
                            MotionEvent.ACTION_DOWN -> {
                                deliberate = false
                                cancelled = false
                                intent.start(event.rawX, event.rawY)
                            }
                            MotionEvent.ACTION_UP -> {
                                // A release counts as deliberate only if nothing cancelled the
                                // gesture, the event lacks FLAG_CANCELED, and the tracker accepts
                                // the end point against the row width. Any other release marks the
                                // gesture cancelled and snaps the row back, unless an action is
                                // already finishing.
                                deliberate = !cancelled && (event.flags and MotionEvent.FLAG_CANCELED) == 0 &&
                                    intent.deliberateRelease(event.rawX, event.rawY, rowWidth)
                                if (!deliberate && !finishing) {
                                    cancelled = true
                                    scope.launch { dismissState.reset() }
                                }
                            }
                            MotionEvent.ACTION_MOVE -> intent.move(event.rawX, event.rawY)
                            // A system cancel or a second finger cancels the gesture, so a
                            // multi-touch or interrupted drag can never trigger an action.
                            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                                cancelled = true
                                deliberate = false
                            }
                            MotionEvent.ACTION_POINTER_UP -> if ((event.flags and MotionEvent.FLAG_CANCELED) != 0) {
                                cancelled = true
                                deliberate = false
                            }
                        }
                    }
                    .testTag("swipe:${row.identity}")
                    .semantics {
                        // A pending label takes priority, then a waiting Trash dismissal, then the
                        // live swipe prompt. A resting row just announces that swipe actions
                        // exist.
                        stateDescription = pendingLabel ?: when {
                            trashDismissed -> "Awaiting Trash confirmation"
                            swiping -> "${if (ready) "Release to" else "Swipe to"} ${label.lowercase()}"
                            else -> "Swipe actions"
                        }
                        // Exposes each distinct non-NONE action once; for example, TRASH on both
                        // sides yields a single action. Each action reports success only when the
                        // row is enabled, not finishing, and perform returns true.
                        customActions = listOf(left, right).filter { it != SwipeAction.NONE }.distinct().map { swipeAction ->
                            CustomAccessibilityAction(swipeActionLabel(swipeAction, currentRow)) {
                                currentEnabled && !finishing && currentPerform(swipeAction, currentRow)
                            }
                        }
                    },
                enableDismissFromStartToEnd = (if (rtl) left else right) != SwipeAction.NONE,
                enableDismissFromEndToStart = (if (rtl) right else left) != SwipeAction.NONE,
                gesturesEnabled = enabled && !finishing && pendingLabel == null,
                onDismiss = { value ->
                    if (value != SwipeToDismissBoxValue.Settled && !finishing) {
                        // Marks the row as finishing first, so repeated onDismiss calls and
                        // accessibility actions do nothing, then captures the row, action and
                        // deliberate flag and clears the flag so it is used once.
                        finishing = true
                        val swipedRow = currentRow
                        val swipeAction = action(value)
                        val intended = deliberate
                        deliberate = false
                        // Because of short-circuiting, perform runs only for a deliberate, enabled
                        // swipe on a real action. The row stays dismissed only when that succeeds,
                        // the action is TRASH and the caller asked to keep Trash dismissals. In
                        // every other case it springs back, and finishing clears even if the reset
                        // is cancelled.
                        awaitingTrash = intended && currentEnabled && swipeAction != SwipeAction.NONE &&
                            currentPerform(swipeAction, swipedRow) && swipeAction == SwipeAction.TRASH && retainTrashDismissal
                        if (!awaitingTrash) scope.launch {
                            try {
                                dismissState.reset()
                            } finally {
                                finishing = false
                            }
                        }
                    }
                },
            ) {
                Box(
                    Modifier.fillMaxWidth()
                        .graphicsLayer {
                            // The corners are rounded and a 4 dp shadow is added only while the
                            // row moves, so a resting row draws flat and full-width.
                            shape = RoundedCornerShape(12.dp)
                            clip = swiping
                            shadowElevation = if (swiping) 4.dp.toPx() else 0f
                        }
                        .background(colors.background),
                ) {
                    // Dims the row to 90% while a pending label is shown, with a spinner chip at
                    // the end edge.
                    Box(Modifier.graphicsLayer { alpha = if (pendingLabel == null) 1f else .9f }) {
                        content()
                    }
                    if (pendingLabel != null) Surface(
                        Modifier.align(Alignment.CenterEnd).padding(end = 20.dp).testTag("swipe-pending:${row.identity}"),
                        shape = RoundedCornerShape(20.dp),
                        color = colors.surfaceVariant,
                    ) {
                        Row(
                            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                            Text(pendingLabel, color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MoveMailSheet(model: MailModel, row: MailRow, dismiss: () -> Unit) {
    // The raw MutableState is kept as well as the delegate so it can be handed to the list items,
    // which can change the search text too.
    val search = remember { mutableStateOf("") }
    var query by search
    // Holds the identities of expanded tree nodes. It is used only when the query is blank.
    val expandedState = remember { mutableStateOf(setOf<String>()) }
    val expanded by expandedState
    // The move sheet rows pick a folder name; an empty name means none is picked.
    val selection = remember { mutableStateOf("") }
    val selectedFolder = selection.value.ifEmpty { null }
    // The account and current folder come from the message key. The current folder is excluded
    // from search results and from the suggestion.
    val account = row.key.getString("account_id"); val current = row.key.getString("folder")
    val folders = model.snapshot?.folders.orEmpty()
    val filtered = folderSearch(folders, account, current, query)
    // The tree is rebuilt only when the folder list or account changes. Typing switches to a flat
    // list of search results at depth 0 with no children.
    val tree = remember(folders, account) { mailFolderTree(folders, account) }
    val rows = if (query.isBlank()) visibleMailFolders(tree, expanded) else filtered.map {
        MailFolderTreeRow(MailFolderNode(account, it.name, it.title, it, emptyList()), 0)
    }
    val selected = model.snapshot?.accounts?.firstOrNull { it.id == account }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Moving is blocked while a sync is active or another mail action is running.
    val enabled = !model.sync.state.collectAsState().value.active && !model.actionRunning
    var suggestion by remember(row.identity) { mutableStateOf<String?>(null) }
    // The suggestion is loaded once per message; any failure leaves it null, so no card is shown.
    LaunchedEffect(row.identity) { suggestion = runCatching { model.suggestedMove(row) }.getOrNull() }
    // The suggestion is used only if it names a selectable folder in this account other than the
    // current one.
    val suggested = folders.firstOrNull {
        it.account == account && it.name == suggestion && it.name != current && it.selectable
    }
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(dismiss, sheetState = sheet) {
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(.85f).imePadding().padding(horizontal = 24.dp).padding(bottom = 20.dp).testTag("move-mail-sheet"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Move to Folder", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                AuroraTextAction(dismiss) { MailIcon("Close", Modifier.size(20.dp), MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            Text(selected?.name.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (query.isBlank() && suggested != null) Surface(Modifier.fillMaxWidth().testTag("suggested-move-folder"), RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    MailIcon("folder", Modifier.size(22.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Suggested for this sender", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                        Text(suggested.name, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
                    }
                    // Closes the sheet before starting the move to the suggested folder. The card
                    // is shown only while the search box is empty.
                    TextButton({ dismiss(); model.action("move", listOf(row), destination = suggested.name) }, Modifier.testTag("move-to-suggested-folder"), enabled = enabled && selected != null && selected.enabled) { Text("Move Here") }
                }
            }
            // Any edit clears the picked folder, so Move cannot target a folder the new query no
            // longer shows.
            OutlinedTextField(value = query, onValueChange = { query = it; selection.value = "" }, modifier = Modifier.fillMaxWidth().testTag("move-folder-search"),
                label = { Text("Search folders") }, leadingIcon = { MailIcon("Search", Modifier.size(20.dp), MaterialTheme.colorScheme.onSurfaceVariant) },
                singleLine = true, shape = RoundedCornerShape(20.dp))
            LazyColumn(Modifier.fillMaxWidth().weight(1f).testTag("move-folder-list")) {
                if (rows.isEmpty()) item { Text("No matching folders for this account", Modifier.padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                val item = MoveMailSheetItem(rows, current, enabled, focusManager, keyboard, selection, expandedState, search)
                items(
                    rows.size,
                    MoveMailSheetItemKeys({ (it as MailFolderTreeRow).node.identity }, rows),
                    MoveMailSheetItemContentTypes(MoveMailSheetNullContentType, rows),
                ) { index -> item(this, index) }
            }
            selectedFolder?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Move is allowed only if the picked name is among the current search results. With an
            // empty query those are all eligible folders, so picking a non-selectable tree node or
            // the current folder leaves Move disabled.
            val canMove = enabled && selected != null && selected.enabled && filtered.any { it.name == selectedFolder }
            // As with the suggestion card, the sheet closes before the move action starts.
            Button({ selectedFolder?.let { name -> dismiss(); model.action("move", listOf(row), destination = name) } },
                Modifier.fillMaxWidth().testTag("confirm-move-mail"), enabled = canMove) { Text("Move") }
        }
    }
}

internal fun moveSheetExpanded(expanded: MutableState<Set<String>>): Set<String> = expanded.value

internal fun setMoveSelected(selected: MutableState<String>, name: String) {
    selected.value = name
}

/**
 * Adds the node's identity if absent and removes it if present; for example, toggling "a" in {a}
 * gives {}, and toggling "b" in {a} gives {a, b}. A new set is assigned each time, so Compose sees
 * the change.
 */
internal fun toggleMoveFolder(node: MailFolderNode, expanded: MutableState<Set<String>>) {
    expanded.value = if (node.identity in expanded.value) expanded.value - node.identity else expanded.value + node.identity
}
