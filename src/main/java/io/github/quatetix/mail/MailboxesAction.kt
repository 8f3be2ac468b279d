/*
 * Wraps a MailModel as a no-argument callback that calls mailboxes on it.
 */
package io.github.quatetix.mail

@JvmInline
internal value class MailboxesAction(private val model: MailModel) : () -> Unit {
    override fun invoke() {
        model.mailboxes()
    }
}
