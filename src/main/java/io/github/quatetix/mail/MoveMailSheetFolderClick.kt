/*
 * Handles a click on a folder row in the move sheet: a selectable row stores the folder's name as
 * the selected target, then clears focus and hides the keyboard, while any other row toggles its
 * node through toggleMoveFolder.
 */
package io.github.quatetix.mail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class MoveMailSheetFolderClick(
    private val selectable: Boolean,
    private val folder: MailFolder?,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val selected: MutableState<String>,
    private val node: MailFolderNode,
    private val expanded: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (selectable) {
            // When selectable is true, folder must be non-null, or the !! throws.
            setMoveSelected(selected, folder!!.name)
            focus.clearFocus()
            keyboard?.hide()
        } else toggleMoveFolder(node, expanded)
    }
}
