/*
 * Wraps one message-list JSON row and reads every field at construction, so a missing required
 * field throws right away.
 */
package io.github.quatetix.mail

import org.json.JSONObject

data class MailRow(val json: JSONObject) {
    val key: JSONObject = json.getJSONObject("key")
    /**
     * Joins account, folder, UID validity and UID with NUL separators, for example account a,
     * folder INBOX, validity 5 and UID 42 give a, INBOX and 5/42 separated by NULs.
     */
    val identity =
        "${key.getString("account_id")}\u0000${key.getString("folder")}" +
            "\u0000${key.getLong("uid_validity")}/${key.getLong("uid")}"
    val sender = json.getString("sender")
    val senderLabel = json.getString("sender_label")
    val senderAvatar = json.getString("sender_avatar")
    val subject = json.getString("subject")
    /**
     * Runs of whitespace collapse to one space, so a preview with newlines and padding becomes a
     * single trimmed line.
     */
    val preview = json.getString("preview").replace(Regex("\\s+"), " ").trim()
    val date = json.getLong("date")
    val unread = json.getBoolean("unread")
    val starred = json.getBoolean("starred")
    val replied = json.getBoolean("replied")
    val attachments = json.getBoolean("attachments")
    /**
     * Unlike the other flags, this one reads as false when it is absent.
     */
    val online = json.optBoolean("online")
}
