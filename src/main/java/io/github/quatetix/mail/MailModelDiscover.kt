/*
 * Looks up account settings for the trimmed email and protocol, hands them to found, reports
 * failures and always clears connecting.
 */
package io.github.quatetix.mail

import org.json.JSONObject

internal suspend fun MailModel.discoverAccounts(found: (JSONObject) -> Unit, email: String, protocol: String) {
    try {
        val result = sync.discover(email.trim(), protocol)
        found(result)
    } catch (exception: Exception) {
        failure(exception)
    } finally {
        connecting = false
    }
}
