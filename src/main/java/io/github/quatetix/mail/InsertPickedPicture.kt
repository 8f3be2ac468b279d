/*
 * Loads a picked image with readMailPicture off the main thread and inserts it into the body
 * editor at the range saved in pictureStart and pictureEnd. The insert happens only if the same
 * draft is still open and editable. The busy flag is cleared in finally, and any failure becomes a
 * message in fileError.
 */
package io.github.quatetix.mail

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun insertPickedPicture(model: MailModel, canEdit: Boolean, bodyState: MailBodyEditorState, pictureDraft: MutableState<String>, pictureBusy: MutableState<Boolean>, context: Context, uri: Uri, pictureStart: MutableIntState, pictureEnd: MutableIntState, fileError: MutableState<String?>) {
    // The draft id is read before suspending, so a picture that finishes loading after the user
    // switches drafts is discarded.
    val draftId = pictureDraft.value
    pictureBusy.value = true
    try {
        val picture = withContext(Dispatchers.IO) { readMailPicture(context, uri) }
        if (model.editor?.optString("id") == draftId && canEdit) {
            bodyState.enabled = true
            // The insert uses the range stored before picking, not any selection made while the
            // image was loading.
            bodyState.insertPicture(picture, TextRange(pictureStart.intValue, pictureEnd.intValue))
        }
    } catch (e: Exception) {
        fileError.value = e.message ?: "This picture could not be inserted"
    } finally {
        pictureBusy.value = false
    }
}
