/*
 * Forwards each Boolean it is invoked with to the model's trashConfirmation.
 */
package io.github.quatetix.mail

internal class TrashConfirmationToggle(private val receiver: MailModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = receiver.trashConfirmation(value)
}
