/*
 * Sends a cancel command for the operation, ignoring any failure, then waits for the worker's
 * deferred, if one is set.
 */
package io.github.quatetix.mail

import kotlinx.coroutines.Deferred
import kotlin.jvm.internal.Ref

internal suspend fun cancelWaitForChanges(
    sync: MailSync,
    operation: String,
    worker: Ref.ObjectRef<Deferred<Boolean>?>,
) {
    runCatching { sync.repository.execute(command("cancel", "operation" to operation)) }
    worker.element?.join()
}
