/*
 * Wraps a folder's JSON record and reads its fields eagerly, so a missing required key throws at
 * construction.
 */
package io.github.quatetix.mail

import org.json.JSONObject

data class MailFolder(val json: JSONObject) {
    val account: String = json.getString("account_id")
    val name: String = json.getString("name")
    val role: String = json.getString("role")
    val unread: Int = json.getInt("unread")
    val selectable: Boolean = json.getBoolean("selectable")
    val partial: Boolean = json.optBoolean("cache_incomplete")
    val delimiter: String? = json.optional("delimiter")
    /**
     * For example, "Work/Q1" with delimiter "/" gives the title "Q1".
     */
    val title: String = delimiter?.let { name.substringAfterLast(it) } ?: name
}
