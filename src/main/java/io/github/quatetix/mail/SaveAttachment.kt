/*
 * Writes an attachment's decoded bytes to the chosen URI on the IO dispatcher, showing the
 * exception message, or a fallback when there is none, if saving fails.
 */
package io.github.quatetix.mail

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun saveAttachment(
    attachment: JSONObject,
    context: Context,
    uri: Uri,
    fileError: MutableState<String?>
) {
    try {
        withContext(Dispatchers.IO) { writeAttachmentFile(attachment, context, uri) }
    } catch (error: Exception) {
        fileError.value = error.message ?: "Attachment could not be saved"
    }
}
