/*
 * Tells whether every key in a payload belongs to a pop3 account, taking keys from a "keys" array
 * or a single "key" object.
 */
package io.github.quatetix.mail

import org.json.JSONObject

internal suspend fun MailSync.localPop(payload: JSONObject): Boolean {
    val keys = payload.optJSONArray("keys")?.objects()
        ?: payload.optJSONObject("key")?.let(::listOf)
        ?: emptyList()
    val accounts = repository.execute(command("accounts"))
        .getJSONArray("accounts").objects().map(::MailAccount)
    // An empty key list gives false, and so does any key whose account_id matches no pop3 account.
    return keys.isNotEmpty() && keys.all { key ->
        accounts.any { account -> account.id == key.optString("account_id") && account.protocol == "pop3" }
    }
}
