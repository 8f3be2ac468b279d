/*
 * Runs the network step of a mail operation with the secret bytes and trust roots, adding the
 * operation id to the request. If networkOverride is set and returns non-null, its result is used;
 * otherwise repository.network handles the request.
 */
package io.github.quatetix.mail

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun MailSync.runWorker(
    secrets: Ref.ObjectRef<ByteArray?>,
    payload: JSONObject,
    operation: String,
): JSONObject {
    // Secrets are fetched only once and kept in the shared ref, so finishCall can zero them later.
    val secretBytes = secrets.element ?: secretHandoff().also { secrets.element = it }
    val trustRoots = trust()
    return try {
        val request = payload.copy().put("operation", operation)
        networkOverride?.invoke(request, secretBytes, trustRoots)
            ?: repository.network(request, secretBytes, trustRoots)
    } catch (error: Exception) {
        // If this coroutine was itself cancelled, that cancellation is thrown instead of the
        // error.
        currentCoroutineContext().ensureActive()
        // A "cancelled" failure (Cancel pressed) ends the call as a cancellation, not as an error.
        if (error is MailFailure && error.kind == "cancelled") {
            throw CancellationException("Mail operation cancelled").apply { initCause(error) }
        }
        throw error
    } finally {
        // Trust roots are zeroed whether the call succeeds or fails.
        trustRoots.fill(0)
    }
}
