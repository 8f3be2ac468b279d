package io.github.quatetix.mail

import org.json.JSONObject

/**
 * An account as the native library lists it. incoming and outgoing hold the server endpoint URL
 * and the login name; deleteAfterDays is the POP3 retention, null for never.
 */
class MailAccount(json: JSONObject) {
    val id: String = json.getString("id")
    val name: String = json.getString("name")
    val email: String = json.getString("email")
    val senderName: String = json.optString("sender_name")
    val protocol: String = json.getString("protocol")
    val enabled: Boolean = json.getBoolean("enabled")
    val canSend: Boolean = json.getBoolean("can_send")
    val credential: String = json.getString("credential")
    val intervalSeconds: Int = json.getInt("interval_seconds")
    val deleteAfterDays: Int? =
        if (json.isNull("pop3_delete_after_days")) null else json.getInt("pop3_delete_after_days")
    val window: String = json.optString("window")
    val incoming: JSONObject = json.getJSONObject("incoming")
    val outgoing: JSONObject = json.getJSONObject("outgoing")
    // True when the incoming server can report Inbox changes while waiting (IMAP IDLE).
    val idle: Boolean = json.optBoolean("idle")
}
