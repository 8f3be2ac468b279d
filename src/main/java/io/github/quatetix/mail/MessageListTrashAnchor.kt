package io.github.quatetix.mail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun messageListTrashAnchor(
    model: MailModel,
    state: LazyListState,
    trashAnchor: MutableState<Triple<String, List<String>, Int?>?>,
) {
    // Once no swipe is in flight, consume the saved anchor. If the anchor's first
    // identity is still listed, scroll to the first row named in its identity list,
    // at the saved pixel offset.
    if (model.swipedTrashRows.isEmpty()) {
        val anchor = trashAnchor.value
        // Cleared before any check, so an anchor is applied at most once, even when it no longer
        // matches.
        trashAnchor.value = null
        if (anchor == null) return
        val trashedIdentity = anchor.first
        val visibleIdentities = anchor.second
        val messages = model.messages
        if (messages.none { it.identity == trashedIdentity }) return
        // indexOfFirst gives -1 when no listed identity remains, and then no scroll is requested.
        val scrollTarget = messages.indexOfFirst { it.identity in visibleIdentities }
        if (scrollTarget >= 0) state.requestScrollToItem(scrollTarget, scrollOffset = anchor.third ?: 0)
    }
}
