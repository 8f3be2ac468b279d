/*
 * Immutable status value whose defaults describe an inactive, failure-free "Ready" state.
 */
package io.github.quatetix.mail

data class MailActivity(
    val active: Boolean = false,
    val text: String = "Ready",
    val operation: String? = null,
    val failure: String? = null,
    val cacheLimited: Boolean = false,
)
