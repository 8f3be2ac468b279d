/*
 * Handles a click that sets the given folder's name as the selected move target, then clears focus
 * and hides the software keyboard.
 */
package io.github.quatetix.mail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class MoveMailSheetSelectClick(
    private val folder: MailFolder,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val selected: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setMoveSelected(selected, folder.name)
        focus.clearFocus()
        // If keyboard is null, only the focus is cleared.
        keyboard?.hide()
    }
}
