package io.github.quatetix.mail

import android.content.Context
import android.widget.EditText

class MailNativeBody(
    context: Context,
) : EditText(context) {
    var changedSelection: ((Int, Int) -> Unit)? = null

    override fun onSelectionChanged(start: Int, end: Int) {
        super.onSelectionChanged(start, end)
        // The safe call also covers calls made while the base constructor runs, before this
        // property is set.
        changedSelection?.invoke(start, end)
    }
}
