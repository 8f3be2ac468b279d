/*
 * Forwards each Boolean it is invoked with to the model's automatic.
 */
package io.github.quatetix.mail

internal class AutomaticToggle(private val receiver: MailModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = receiver.automatic(value)
}
