/*
 * Zero-argument callback that forwards to the model's clearError method.
 */
package io.github.quatetix.mail

internal class MailModelClearError(private val model: MailModel) : () -> Unit {
    override fun invoke() = model.clearError()
}
