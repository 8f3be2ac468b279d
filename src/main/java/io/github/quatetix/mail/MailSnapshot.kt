/*
 * Reads a mail snapshot JSON into lists and counters once, at construction. A missing "accounts",
 * "folders", "messages", "total", "unread" or "drafts" makes the constructor throw JSONException.
 */
package io.github.quatetix.mail

import org.json.JSONObject

data class MailSnapshot(val json: JSONObject) {
    val accounts = json.getJSONArray("accounts").objects().map(::MailAccount)
    val folders = json.getJSONArray("folders").objects().map(::MailFolder)
    val messages = json.getJSONArray("messages").objects().map(::MailRow)
    val next = json.optJSONObject("next")
    val total = json.getInt("total")
    val unread = json.getInt("unread")
    val drafts = json.getInt("drafts")
    val outbox = json.optInt("outbox")
    val confirmTrash = json.optBoolean("confirm_trash", true)
    val readDelay = json.optInt("read_delay", 0)
    val cacheLimit = json.optLong("cache_limit", 1024L * 1024L * 1024L)
    /**
     * This defaults to the limit, so cacheFull holds only when the remaining value, reported or
     * defaulted, is exactly zero.
     */
    val cacheRemaining = json.optLong("cache_remaining", cacheLimit)
    val cacheFull: Boolean get() = cacheRemaining == 0L
}
