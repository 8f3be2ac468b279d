/*
 * Sets a folder node's accessibility description to the action a tap would take, based on whether
 * the node's identity is in the expanded set.
 */
package io.github.quatetix.mail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class MoveMailSheetNodeDescription(
    private val node: MailFolderNode,
    private val expanded: MutableState<Set<String>>
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // For a node titled Inbox, an expanded node reads "Collapse Inbox" and a collapsed one
        // reads "Expand Inbox".
        val state = if (moveSheetExpanded(expanded).contains(node.identity)) "Collapse" else "Expand"
        semantics.contentDescription = "$state ${node.title}"
    }
}
