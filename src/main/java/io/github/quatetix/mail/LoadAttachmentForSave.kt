/*
 * Loads an attachment through the model, then opens a save picker named after its filename,
 * reporting any failure through the shared error state.
 */
package io.github.quatetix.mail

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadAttachmentForSave(
    model: MailModel,
    attachment: JSONObject,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    pendingAttachment: MutableState<JSONObject?>,
    fileError: MutableState<String?>
) {
    try {
        // Pending must hold the loaded data before the picker opens, and a failed load skips the
        // launch.
        pendingAttachment.value = model.attachment(attachment.getInt("index"))
        launcher.launch(attachment.getString("filename"))
    } catch (error: Exception) {
        fileError.value = error.message
    }
}
