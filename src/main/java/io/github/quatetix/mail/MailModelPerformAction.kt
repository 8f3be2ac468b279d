/*
 * Sends a flag change, a single-message move or a trash command for the given rows through sync,
 * then applies the reply to the model's state. Error and warning texts from the reply are written
 * to error. Only rows the server confirms as moved are dropped from messages. If the message open
 * in the reader went away, the reader moves to a neighbouring message. Whatever happens, the
 * swiped rows and action state are reset in finally.
 */
package io.github.quatetix.mail

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MailModel.performAction(
    op: String,
    seen: Boolean?,
    starred: Boolean?,
    targets: List<MailRow>,
    destination: String?,
) {
    try {
        // Flag changes and trash batch every target into one command; a move
        // carries a single message.
        val reply = when (op) {
            "flags" -> sync.call(
                command(
                    op,
                    "keys" to JSONArray().also { list -> targets.forEach { list.put(it.key) } },
                    "seen" to seen,
                    "starred" to starred,
                ),
                "Updating mail",
            )
            "move" -> sync.call(
                command(
                    op,
                    "key" to targets.single().key,
                    "destination" to destination,
                ),
                "Updating mail",
            )
            else -> sync.call(
                command("trash", "keys" to JSONArray().also { list -> targets.forEach { list.put(it.key) } }),
                if (op == "trash") "Moving to Trash" else "Updating mail",
            )
        }
        sync.notificationState()
        reply.optional("error")?.let { error = it }
        // Each later key overwrites the text set by an earlier one, so remember_warning wins when
        // several are present.
        reply.optional("warning")?.let { error = "Moved on server; local refresh needs retry. $it" }
        reply.optional("remember_warning")?.let {
            error = "Message moved, but its sender suggestion could not be saved. $it"
        }
        // Keys of the messages the server reports as moved to Trash.
        val moved = if (op != "trash") {
            emptyList()
        } else {
            reply.optJSONArray("moved")?.objects().orEmpty()
        }
        // Targets the server actually moved; only these leave the list.
        val performed = targets.filter { target ->
            val sameIdentity: (JSONObject) -> Boolean = { row ->
                listOf("account_id", "folder", "uid_validity", "uid")
                    .all { row.opt(it) == target.key.opt(it) }
            }
            // A move succeeds or fails as a whole from the reply's moved flag, and a flag change
            // never removes rows.
            when (op) {
                "move" -> reply.optBoolean("moved")
                "trash" -> moved.any(sameIdentity)
                else -> false
            }
        }
        val ids = performed.map { it.identity }.toSet()
        // Selection mode ends whether or not any row was moved.
        selecting = false
        selected = emptySet()
        // Whether the message open in the reader was moved away.
        val movedReader = when (op) {
            "move" -> reply.optBoolean("moved")
            "trash" -> {
                val opened = reader?.optJSONObject("key")
                opened != null && moved.any { row ->
                    listOf("account_id", "folder", "uid_validity", "uid")
                        .all { row.opt(it) == opened.opt(it) }
                }
            }
            else -> false
        }
        // Open the following message, else the preceding one, else leave the reader.
        if (screen == "reader" && movedReader) {
            val from = targets.first()
            val at = messages.indexOfFirst { it.identity == from.identity }
            // If the first target is not found in messages, the last row opens instead. For
            // example, removing index 2 of 5 opens index 3, and removing index 4 opens index 3.
            val next = if (at < 0) messages.lastOrNull() else
                messages.getOrNull(at + 1) ?: messages.getOrNull(at - 1)
            if (next != null) read(next) else readerBack()
        }
        messages = messages.filter { row -> row.identity !in ids }
        refresh()
    } catch (exception: Exception) {
        failure(exception)
        // Refresh also runs after a failure, as on the success path.
        refresh()
    } finally {
        // Swiped rows are released whatever the outcome.
        swipedTrashRows = swipedTrashRows - targets.map { it.identity }.toSet()
        actionRows = emptySet()
        actionLabel = ""
        actionRunning = false
    }
}
