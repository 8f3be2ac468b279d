/*
 * Opens the row's folder in the model only when it exists and is selectable.
 */
package io.github.quatetix.mail

internal class MailboxFolderOpen(
    private val row: MailFolderTreeRow,
    private val model: MailModel
) : () -> Unit {
    override fun invoke() {
        row.node.folder
            ?.takeIf(MailFolder::selectable)
            ?.let { folder -> model.open(MailView.folder(folder)) }
    }
}
