/*
 * Describes a mailbox view: a title, a scope that is a plain string or a JSON object naming an
 * account inbox or folder, plus optional account, folder and unread filter.
 */
package io.github.quatetix.mail

import org.json.JSONObject

data class MailView(
    val title: String,
    val scope: Any,
    val account: String? = null,
    val folder: String? = null,
    val unreadOnly: Boolean = false
) {
    /**
     * Keyed only on scope and the unread flag, so the unread view yields "All:true" and titles
     * never change it.
     */
    val identity: String = "$scope:$unreadOnly"

    companion object {
        val inboxes = MailView("All Inboxes", "UnifiedInbox")
        val unread = MailView("Unread", "All", unreadOnly = true)
        val flagged = MailView("Flagged", "Starred")
        fun account(account: MailAccount) = MailView(
            account.name,
            JSONObject().put("AccountInbox", JSONObject().put("account_id", account.id)),
            account = account.id
        )
        fun folder(folder: MailFolder) = MailView(
            folder.title,
            JSONObject().put("Folder", JSONObject().put("account_id", folder.account).put("name", folder.name)),
            account = folder.account,
            folder = folder.name
        )
    }
}
