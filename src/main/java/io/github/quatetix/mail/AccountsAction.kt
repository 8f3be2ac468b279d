/*
 * Wraps a MailModel as a no-argument callback that calls accounts on it.
 */
package io.github.quatetix.mail

@JvmInline
internal value class AccountsAction(private val model: MailModel) : () -> Unit {
    override fun invoke() {
        model.accounts()
    }
}
