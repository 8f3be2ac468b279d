/*
 * Loads mail rows from the local command backend and publishes them into the model. A fresh load
 * keeps fetching pages until it has at least as many rows as were shown before, so a refresh does
 * not shrink the list. An append fetches one page and merges it into the existing rows. The
 * generation counter drops results from superseded requests and decides who may clear the loading
 * flag.
 */
package io.github.quatetix.mail

import kotlin.math.max
import org.json.JSONObject

internal suspend fun MailModel.loadMessages(
    append: Boolean,
    search: String,
    after: JSONObject?,
    view: MailView,
    requestGeneration: Int,
    checkFolder: Boolean,
) {
    try {
        // With 120 rows on screen a refresh gets a quota of 120, so the loop below fetches pages
        // until 120 rows are collected or no next cursor remains; the quota never goes below 50.
        val quota = if (append) 50 else max(50, messages.size)
        val scope = if (search.isNotBlank()) searchScope else view.scope
        var current = MailSnapshot(
            local(
                command(
                    "snapshot",
                    "scope" to scope,
                    "query" to search,
                    "after" to after,
                    "unread_only" to view.unreadOnly,
                ),
            ),
        )
        val collected = current.messages.toMutableList()
        // Keep fetching pages until the previously shown amount is reached
        while (!append && collected.size < quota && current.next != null) {
            current = MailSnapshot(
                local(
                    command(
                        "snapshot",
                        "scope" to scope,
                        "query" to search,
                        "after" to current.next,
                        "unread_only" to view.unreadOnly,
                    ),
                ),
            )
            collected += current.messages
        }
        // A newer request has started, so these results are discarded without touching any state.
        if (requestGeneration != generation) return
        val initialLoad = snapshot == null
        snapshot = current
        updateIdle()
        // distinctBy keeps the first occurrence, so existing rows win over duplicates from the new
        // page.
        val merged = if (append) {
            (messages + collected).distinctBy(MailRow::identity)
        } else {
            collected
        }
        messages = merged
        cursor = current.next
        hasMore = current.next != null
        // Drops selections whose rows are no longer in the list.
        selected = selected intersect messages.map(MailRow::identity).toSet()
        if (screen == "outbox") {
            outbox = local(command("outbox")).getJSONArray("messages").objects()
        }
        if (initialLoad && automatic && current.accounts.any(MailAccount::enabled)) {
            foreground()
        }
        if (checkFolder && view.folder != null) {
            checkOpenedFolder(view)
        }
    } catch (e: Exception) {
        failure(e)
    } finally {
        // Only the current request clears loading, so a stale request cannot hide a newer one's
        // progress.
        if (requestGeneration == generation) loading = false
    }
}
