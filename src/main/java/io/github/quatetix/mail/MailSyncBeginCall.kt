/*
 * Sends a "begin" command for the operation, then marks entered so finishCall cancels it.
 */
package io.github.quatetix.mail

import kotlin.jvm.internal.Ref

internal suspend fun MailSync.beginCall(operation: String, entered: Ref.BooleanRef) {
    repository.execute(command("begin", "operation" to operation))
    entered.element = true
}
