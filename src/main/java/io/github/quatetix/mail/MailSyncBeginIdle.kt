/*
 * Sends a begin_idle command with the operation and account id, and returns the repository's JSON
 * reply.
 */
package io.github.quatetix.mail

import org.json.JSONObject

internal suspend fun MailSync.beginIdle(operation: String, account: MailAccount): JSONObject =
    repository.execute(
        command("begin_idle", "operation" to operation, "account" to account.id),
    )
