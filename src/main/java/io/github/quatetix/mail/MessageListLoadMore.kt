package io.github.quatetix.mail

import androidx.compose.foundation.lazy.LazyListState

// Loads the next page once the last visible row is within four rows of the end of the list.
suspend fun messageListLoadMore(model: MailModel, state: LazyListState) {
    // Skipped while a load runs, so one scroll burst asks for one page.
    if (model.hasMore && !model.loading) {
        val visibleItems = state.layoutInfo.visibleItemsInfo
        val lastVisible = visibleItems.lastOrNull()
        // Example: with 20 messages, a last visible index of 16 or more requests the next page.
        if (lastVisible != null && lastVisible.index >= model.messages.size - 4) {
            model.refresh(append = true)
        }
    }
}
