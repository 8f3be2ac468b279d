/*
 * Zero-argument callback that forwards to the model's cancelTrash method.
 */
package io.github.quatetix.mail

internal class MailModelCancelTrash(private val model: MailModel) : () -> Unit {
    override fun invoke() = model.cancelTrash()
}
