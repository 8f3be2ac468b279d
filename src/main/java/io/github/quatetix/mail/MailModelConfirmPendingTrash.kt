/*
 * Zero-argument callback that forwards to the model's confirmPendingTrash method.
 */
package io.github.quatetix.mail

internal class MailModelConfirmPendingTrash(private val model: MailModel) : () -> Unit {
    override fun invoke() = model.confirmPendingTrash()
}
