/*
 * Failure with a kind tag beside its message.
 */
package io.github.quatetix.mail

class MailFailure(val kind: String, message: String) : IllegalStateException(message)
