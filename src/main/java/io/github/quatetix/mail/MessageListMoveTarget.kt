/*
 * Suspending helper that clears the pending move target by setting it to null.
 */
package io.github.quatetix.mail

import androidx.compose.runtime.MutableState

suspend fun messageListMoveTarget(moveTarget: MutableState<MailRow?>) {
    moveTarget.value = null
}
