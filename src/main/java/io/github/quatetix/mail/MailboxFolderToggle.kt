/*
 * Flips a folder row's expanded state by adding or removing its identity in shared state.
 */
package io.github.quatetix.mail

import androidx.compose.runtime.MutableState

internal class MailboxFolderToggle(
    private val row: MailFolderTreeRow,
    private val expandedFolders: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        val identity = row.node.identity
        // Assigns a fresh list rather than mutating one, so the state records a change.
        expandedFolders.value =
            if (expandedFolders.value.contains(identity)) expandedFolders.value - identity
            else expandedFolders.value + identity
    }
}
