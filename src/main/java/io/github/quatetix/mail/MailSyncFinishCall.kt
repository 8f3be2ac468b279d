/*
 * Cleans up after a mail call: stops polling, zeroes the secret bytes, cancels a begun operation,
 * resets the state to Ready and releases the mutex.
 */
package io.github.quatetix.mail

import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal suspend fun MailSync.finishCall(
    poll: Ref.ObjectRef<Job?>,
    secrets: Ref.ObjectRef<ByteArray?>,
    entered: Ref.BooleanRef,
    operation: String,
) {
    poll.element?.cancel()
    secrets.element?.fill(0)
    // Cancel is sent only once beginCall has set entered, and its errors are ignored so the unlock
    // is still reached.
    if (entered.element) {
        runCatching {
            repository.execute(command("cancel", "operation" to operation))
        }
    }
    if (mutable.value.active) {
        mutable.value = mutable.value.copy(active = false, text = "Ready", operation = null, failure = null)
    }
    // Runs last, and the caller must already hold mutex.
    mutex.unlock()
}
