/*
 * Loads an attachment through the model and hands it to MailAttachmentFiles to open, turning
 * failures into user-facing messages.
 */
package io.github.quatetix.mail

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun openAttachment(
    context: Context,
    model: MailModel,
    attachment: JSONObject,
    fileError: MutableState<String?>
) {
    try {
        MailAttachmentFiles.open(context, model.attachment(attachment.getInt("index")))
    } catch (_: ActivityNotFoundException) {
        fileError.value = "Install a PDF or document viewer to open this attachment, or use Save."
    } catch (_: Exception) {
        fileError.value = "This attachment could not be opened. You can try Save instead."
    }
}
