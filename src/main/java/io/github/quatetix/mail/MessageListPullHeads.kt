/*
 * When pullHeads holds a set, scrolls to the top if a message not in that set now leads the list.
 */
package io.github.quatetix.mail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun messageListPullHeads(
    pullHeads: MutableState<Set<String>?>,
    model: MailModel,
    state: LazyListState,
) {
    val previous = pullHeads.value
    if (previous != null) {
        val top = model.messages.firstOrNull()?.identity
        if (top != null && top !in previous) state.requestScrollToItem(0, scrollOffset = 0)
        // Identities accumulate while refreshing or loading, and tracking resets to null once both
        // are false.
        pullHeads.value = if (model.pullRefreshing || model.loading) {
            previous + model.messages.map { it.identity }
        } else null
    }
}
