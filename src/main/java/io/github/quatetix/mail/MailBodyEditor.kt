/*
 * Hosts a native text view inside Compose as the message-body editor. The factory builds and
 * configures the view once, registers it with the state through attach and adds a width-change
 * listener. Update then re-binds the view to the current draft, editability and theme colors on
 * each recomposition. onRelease detaches the state when the view leaves composition.
 */
package io.github.quatetix.mail

import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

/** Message-body editor that hosts a native [MailNativeBody] view inside Compose. */
@Composable
fun MailBodyEditor(
    state: MailBodyEditorState,
    draft: JSONObject,
    editable: Boolean,
    modifier: Modifier = Modifier,
) {
    // Read here because MaterialTheme.colorScheme is composable, while the update lambda is not.
    val colorScheme = MaterialTheme.colorScheme
    AndroidView(
        factory = {
            MailNativeBody(it).apply {
                tag = "compose-body-editor"
                hint = "Write your message"
                background = null
                gravity = Gravity.TOP or Gravity.START
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
                // Keeps the keyboard from taking over the screen with its own full-screen text
                // field.
                imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                setHorizontallyScrolling(false)
                // View padding values are in pixels, not dp.
                setPadding(0, 12, 0, 12)
                minLines = 7
                setTextSize(18.6667f)
                state.attach(this)
                // Re-measure content only when the view's width changes.
                addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
                    if (right - left != oldRight - oldLeft) state.layoutChanged()
                }
            }
        },
        modifier = modifier.testTag("compose-body"),
        onRelease = { state.detach() },
        update = { body ->
            state.bind(
                body,
                draft,
                editable,
                colorScheme.onBackground,
                colorScheme.primary,
            )
        },
    )
}
