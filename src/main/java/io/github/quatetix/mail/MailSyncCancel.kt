/*
 * Zero-argument callback that calls cancel on its stored sync object.
 */
package io.github.quatetix.mail

internal class MailSyncCancel(private val sync: MailSync) : () -> Unit {
    override fun invoke() = sync.cancel()
}
