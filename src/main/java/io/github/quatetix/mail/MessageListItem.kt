/*
 * Renders one message row of a lazy list as a swipeable row, chosen by its index into items. Each
 * call reads the row and the current activity, then passes the model's swipe settings and its
 * pending-action and trashed-row sets into SwipeMailRow. It also supplies a perform callback that
 * turns a swipe into a trash, flag or move request. Trash and move hand their results back through
 * the trashAnchor and moveTarget states passed in by the caller.
 */
package io.github.quatetix.mail

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class MessageListItem(
    private val items: List<MailRow>,
    private val model: MailModel,
    private val state: LazyListState,
    private val activity: State<MailActivity>,
    private val trashAnchor: MutableState<Triple<String, List<String>, Int?>?>,
    private val moveTarget: MutableState<MailRow?>,
    private val colors: ColorScheme,
    private val context: Context,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        val activity = this.activity.value
        // Swipes are enabled only when the row is not online, no selection is in progress, the
        // activity is inactive and no operations are pending.
        SwipeMailRow(
            row = row,
            left = model.swipeLeft,
            right = model.swipeRight,
            enabled = !row.online && !model.selecting && !activity.active && !model.operationsPending,
            pendingLabel = model.actionLabel.takeIf { row.identity in model.actionRows },
            modifier = with(scope) { Modifier.animateItem() },
            retainTrashDismissal = true,
            trashDismissed = row.identity in model.swipedTrashRows,
            collapseTrash = row.identity in model.swipedTrashRows && row.identity in model.actionRows,
            perform = remember(model, state) {
                { action: SwipeAction, mail: MailRow ->
                    when (action) {
                        // Each branch returns whether the action was taken, and the trash branch
                        // returns the answer from requestTrash.
                        SwipeAction.TRASH -> {
                            val confirmed = model.requestTrash(listOf(mail), fromSwipe = true)
                            // The anchor is kept only for a confirmed trash. It holds the swiped
                            // identity, the identities from the first visible index on, and that
                            // item's scroll offset. For example, a first visible index of 3 in 10
                            // messages keeps seven identities.
                            if (confirmed) {
                                // Remember the visible rows so the list position can be restored after the trash.
                                trashAnchor.value = Triple(
                                    mail.identity,
                                    model.messages.drop(state.firstVisibleItemIndex).map { message -> message.identity },
                                    state.firstVisibleItemScrollOffset,
                                )
                            }
                            confirmed
                        }
                        SwipeAction.FLAG -> {
                            // The flag swipe toggles starred by sending the opposite of the row's
                            // current value.
                            model.action("flags", listOf(mail), starred = !mail.starred)
                            true
                        }
                        SwipeAction.MOVE -> {
                            // A move swipe only stores the row in moveTarget and reports success
                            // at once.
                            moveTarget.value = mail
                            true
                        }
                        SwipeAction.NONE -> false
                    }
                }
            },
        ) {
            SwipeRowContent(row, model, colors, context)
        }
    }
}
