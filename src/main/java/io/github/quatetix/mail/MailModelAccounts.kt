/*
 * Zero-argument callback that forwards to the model's accounts method.
 */
package io.github.quatetix.mail

internal class MailModelAccounts(private val model: MailModel) : () -> Unit {
    override fun invoke() = model.accounts()
}
