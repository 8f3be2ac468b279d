/*
 * Holds a MailFolderNode with its integer depth as an immutable value with generated equality.
 */
package io.github.quatetix.mail

data class MailFolderTreeRow(
    val node: MailFolderNode,
    val depth: Int,
)
