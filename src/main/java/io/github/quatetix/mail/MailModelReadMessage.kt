/*
 * Opens a message in the reader and, if it was unread, marks it seen after the snapshot's read
 * delay. Online messages are opened only once sync and pending operations are idle. Each wait is
 * followed by a readerGeneration check, so opening another message drops this work, and leaving
 * the reader also cancels the seen marking.
 */
package io.github.quatetix.mail

import kotlinx.coroutines.delay
import org.json.JSONArray

internal suspend fun MailModel.readMessage(row: MailRow, serial: Int) {
    try {
        val message = if (!row.online) {
            local(command("read", "key" to row.key))
        } else {
            // Wait until no sync or pending operation is running
            while (sync.state.value.active || operationsPending) {
                delay(100)
            }
            if (serial != readerGeneration) return
            sync.call(command("open_online", "key" to row.key), "Opening online message")
        }
        if (serial != readerGeneration) return
        reader = message
        if (!row.unread) return
        // readDelay is in seconds: 3 gives 3000 ms, and no snapshot gives no delay.
        val delay = (snapshot?.readDelay ?: 0) * 1000L
        delay(delay)
        while (
            screen == "reader" &&
            serial == readerGeneration &&
            (sync.state.value.active || operationsPending)
        ) {
            delay(250)
        }
        if (screen != "reader" || serial != readerGeneration) return
        val request = if (row.online) {
            command("seen_online", "key" to row.key)
        } else {
            command("flags", "keys" to JSONArray().put(row.key), "seen" to true)
        }
        sync.call(request, "Marking read")
        sync.notificationState()
        // Local rows are reloaded through refresh, while online rows are patched in place in the
        // current list.
        if (serial == readerGeneration) {
            reader = reader?.copy()?.put("unread", false)
            if (!row.online) {
                refresh()
            } else {
                messages = messages.map { current ->
                    if (current.identity == row.identity) {
                        MailRow(current.json.copy().put("unread", false))
                    } else {
                        current
                    }
                }
            }
        }
    } catch (e: Exception) {
        failure(e)
    }
}
