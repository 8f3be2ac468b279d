/*
 * Sends one wait_changes request for an account with the given seconds and returns the reply's
 * changed flag. The IMAP secret is sent as a one-element JSON array encoded as UTF-8 bytes.
 * Failures are rethrown, and a cancelled MailFailure becomes a CancellationException.
 */
package io.github.quatetix.mail

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONArray

internal fun CoroutineScope.waitForChangesBlock(
    sync: MailSync,
    account: MailAccount,
    operation: String,
    seconds: Int,
): Boolean = try {
    val material = sync.credentials("imap").lookup(account.credential)
    val password = try {
        JSONArray().put(sync.secret(account.credential, "imap", material))
            .toString()
            .toByteArray(Charsets.UTF_8)
    }
    finally {
        material.fill(0)
    }
    // Secret buffers are zeroed as soon as the request is done, also on failure.
    try {
        val trust = sync.trust()
        try {
            val request = command(
                "wait_changes",
                "operation" to operation,
                "account" to account.id,
                "seconds" to seconds,
            )
            (sync.networkOverride?.invoke(request, password, trust)
                ?: sync.repository.network(request, password, trust)).getBoolean("changed")
        }
        finally {
            trust.fill(0)
        }
    }
    finally {
        password.fill(0)
    }
} catch (exception: Exception) {
    // If the coroutine was cancelled, this throws its cancellation instead of the caught
    // exception.
    ensureActive()
    if (exception is MailFailure && exception.kind == "cancelled") {
        throw CancellationException("Mail change wait cancelled").apply { initCause(exception) }
    }
    throw exception
}
