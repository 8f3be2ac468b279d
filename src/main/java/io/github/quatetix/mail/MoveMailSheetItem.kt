/*
 * Draws one row of a folder-tree picker inside a lazy list, as a callable object that the list
 * invokes with its item scope and an index into a flattened list of tree rows. Each row shows the
 * folder title indented by depth, a radio button when the folder can be chosen, and an expand
 * button when it has children. The selection, the set of expanded nodes and the search text live
 * in MutableState values passed in by the caller and shared with the click handlers built here.
 * Those handlers are kept with remember so recomposition reuses them until their keys change.
 */
package io.github.quatetix.mail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class MoveMailSheetItem(
    private val items: List<MailFolderTreeRow>,
    private val current: String,
    private val enabled: Boolean,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val selected: MutableState<String>,
    private val expanded: MutableState<Set<String>>,
    private val search: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val row = items[index]
        val node = row.node
        val folder = node.folder
        // A folder can be chosen only when it exists, is marked selectable and is not the folder
        // the mail is in now, so the current folder never gets a radio button.
        val selectableFolder = folder != null && folder.selectable && folder.name != current
        val rowModifier = Modifier
            .fillMaxWidth()
        // A row stays clickable when it can be chosen or has children to expand, and the
        // sheet-wide enabled flag overrides both. A leaf that is current or not selectable is
        // disabled.
        val rowEnabled = enabled && (selectableFolder || node.children.isNotEmpty())
        // The selected and expanded states are left out of the keys, so a new handler is built
        // only when one of the listed values changes.
        val rowClick = remember(selectableFolder, folder, focus, keyboard, node) {
            MoveMailSheetFolderClick(selectableFolder, folder, focus, keyboard, selected, node, expanded)
        }
        // A row at depth 2 starts 28dp in. A row at depth 9 is capped to 6 and starts at 84dp, the
        // same as depth 6.
        Row(
            modifier = rowModifier
                .clickable(enabled = rowEnabled, onClick = rowClick)
                .testTag("move-folder:${node.name}")
                // Indentation follows the tree depth, capped at six levels.
                .padding(
                    start = (row.depth.coerceAtMost(6) * 14).dp,
                    top = 8.dp,
                    bottom = 8.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            MailIcon(
                name = "folder",
                modifier = Modifier.size(22.dp),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Folders with children are set in semibold.
                Text(
                    node.title,
                    fontWeight = if (node.children.isNotEmpty()) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // While the search text is not blank, the node name is shown under the title
                // whenever the two differ.
                if (search.value.isNotBlank() && node.name != node.title) {
                    Text(
                        node.name,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The current folder gets this label. It has no radio button but can still expand
                // if it has children.
                if (node.name == current) {
                    Text(
                        "Current folder",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (selectableFolder) {
                // The folder!! cannot fail here, because selectableFolder already checked that the
                // folder is not null.
                RadioButton(
                    selected = selected.value == folder!!.name,
                    onClick = remember(folder, focus, keyboard) {
                        MoveMailSheetSelectClick(folder, focus, keyboard, selected)
                    },
                    enabled = enabled,
                )
            }
            if (node.children.isNotEmpty()) {
                val buttonModifier = Modifier
                    .size(40.dp)
                    .testTag("expand-move-folder:${node.name}")
                // The semantics and the toggle read the expanded state themselves, so they are
                // keyed on the node alone.
                val buttonSemantics = remember(node) { MoveMailSheetNodeDescription(node, expanded) }
                val buttonClick = remember(node) { MoveMailSheetToggleClick(node, expanded) }
                IconButton(
                    onClick = buttonClick,
                    modifier = buttonModifier.semantics(properties = buttonSemantics),
                    enabled = enabled,
                ) {
                    // The icon object is built anew and invoked on every recomposition of this
                    // row.
                    MoveMailSheetNodeIcon(node, expanded)()
                }
            }
        }
        // The divider is drawn after the Row rather than inside it, so it spans the full width
        // without the depth indent.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
    }

}
