/*
 * Forwards each Boolean it is invoked with to the model's idleEnabled.
 */
package io.github.quatetix.mail

internal class IdleEnabledToggle(private val receiver: MailModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = receiver.idleEnabled(value)
}
