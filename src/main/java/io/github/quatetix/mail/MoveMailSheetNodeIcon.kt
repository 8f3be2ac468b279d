/*
 * Draws a 16 dp icon for a folder node and picks it by whether the node's identity is in the
 * expanded set.
 */
package io.github.quatetix.mail

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MoveMailSheetNodeIcon(
    private val node: MailFolderNode,
    private val expanded: MutableState<Set<String>>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An expanded node shows "down" and a collapsed one shows "next".
        val icon = if (moveSheetExpanded(expanded).contains(node.identity)) "down" else "next"
        MailIcon(icon, Modifier.size(16.dp))
    }
}
