/*
 * Renders one entry of a lazy folder list. It takes the row at index from items and wraps it in a
 * surface whose corners round only at the list's ends. It then passes the row's expansion state
 * and remembered toggle and open callbacks to MailFolderRow.
 */
package io.github.quatetix.mail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.MailboxItemContent(
    items: List<MailFolderTreeRow>,
    rows: List<MailFolderTreeRow>,
    colors: ColorScheme,
    custom: String,
    expandedFolders: MutableState<List<String>>,
    model: MailModel,
    index: Int,
) {
    val row = items[index]
    // Top corners round only at index 0, and bottom corners only at the last index of rows. With
    // three rows, index 0 gets a 24.dp top, index 2 gets a 24.dp bottom, and index 1 stays square.
    val topCorner = if (index == 0) 24.dp else 0.dp
    val bottomCorner = if (index == rows.lastIndex) 24.dp else 0.dp
    Surface(
        shape = RoundedCornerShape(topCorner, topCorner, bottomCorner, bottomCorner),
        color = colors.surface,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A "Folders" label appears above the row whose node identity equals custom, inside
            // the same surface.
            if (row.node.identity == custom) {
                Text(
                    "Folders",
                    Modifier.padding(start = 20.dp, top = 16.dp, end = 0.dp, bottom = 4.dp),
                    colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            // A row counts as expanded when its identity is in the shared expandedFolders list.
            val expanded = row.node.identity in expandedFolders.value
            val isLast = index == rows.lastIndex
            // Keyed remembering keeps each callback object across recompositions until its keys
            // change.
            val onToggle = remember(row, expandedFolders) { MailboxFolderToggle(row, expandedFolders) }
            val onOpen = remember(row, model) { MailboxFolderOpen(row, model) }

            MailFolderRow(row, expanded, isLast, onToggle, onOpen)
        }
    }
}
