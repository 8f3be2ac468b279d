/*
 * Handles a click by passing the node and the shared expanded-set state to toggleMoveFolder.
 */
package io.github.quatetix.mail

import androidx.compose.runtime.MutableState

internal class MoveMailSheetToggleClick(
    private val node: MailFolderNode,
    private val expanded: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        toggleMoveFolder(node, expanded)
    }
}
