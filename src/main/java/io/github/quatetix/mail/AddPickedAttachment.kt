/*
 * Reads a user-picked content URI into a base64 JSON attachment off the main thread, then appends
 * it to the open draft through model.edit. The append happens only if the same draft is still open
 * and editable. The busy flag covers the whole operation and is cleared in finally, and any
 * failure, including the count and size checks, ends up as a message in fileError. readPickedBytes
 * enforces the 15 MB cap for a single file, while the caller also caps the combined total of the
 * draft.
 */
package io.github.quatetix.mail

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun addPickedAttachment(model: MailModel, canEdit: Boolean, attachmentDraft: MutableState<String>, attachmentBusy: MutableState<Boolean>, context: Context, uri: Uri, fileError: MutableState<String?>) {
    // The draft id is captured before suspending, so the result is dropped if a different draft is
    // open when loading finishes.
    val draftId = attachmentDraft.value
    attachmentBusy.value = true
    try {
        val attachment = withContext(Dispatchers.IO) {
            var filename = "attachment"
            // The filename stays "attachment" when the provider returns no cursor or no row.
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) filename = it.getString(0)
            }
            val bytes = readPickedBytes(context, uri, "Attachments must be smaller than 15 MB", "Cannot read this file")
            JSONObject().put("filename", filename).put("mime_type", context.contentResolver.getType(uri) ?: "application/octet-stream").put("bytes", Base64.encodeToString(bytes, Base64.NO_WRAP)).put("content_id", JSONObject.NULL)
        }
        if (model.editor?.optString("id") == draftId && canEdit) model.editor?.let { current ->
            val attachments = current.getJSONArray("attachments")
            // Attachments and inline body images together must stay below 127; for example, 100
            // attachments plus 26 images pass, while 27 images fail.
            check(attachments.length() + (current.optJSONArray("body_images")?.length()
                ?: 0) < 127) { "This message has too many pictures and attachments" }
            // Sizes are summed from decoded bytes rather than base64 text length, so the limit
            // reflects the real file sizes.
            val existingBytes = attachments.objects().sumOf { Base64.decode(it.getString("bytes"), Base64.DEFAULT).size.toLong() } + current.optJSONArray("body_images")?.objects().orEmpty().sumOf { Base64.decode(it.getJSONObject("image").getString("bytes"), Base64.DEFAULT).size.toLong() }
            check(existingBytes + Base64.decode(attachment.getString("bytes"), Base64.DEFAULT).size <= 15L * 1024L * 1024L) { "Combined attachments must be smaller than 15 MB" }
            // A new array is built from the string form, so the existing editor array is not
            // mutated before edit receives the change.
            model.edit("attachments", JSONArray(attachments.toString()).put(attachment))
        }
    } catch (e: Exception) {
        // Check messages from either function reach the user here; the fallback text is used only
        // when the exception has no message.
        fileError.value = e.message ?: "Attachment could not be added"
    } finally {
        attachmentBusy.value = false
    }
}

/** Reads a picked file whole, failing with [tooLarge] once it passes 15 MB and with [unreadable] when it can't be opened. */
internal fun readPickedBytes(context: Context, uri: Uri, tooLarge: String, unreadable: String): ByteArray {
    val maxAttachmentBytes = 15L * 1024L * 1024L
    return context.contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // The total is checked after each chunk, so reading stops as soon as it passes
            // 15,728,640 bytes instead of loading the whole file first.
            check(total <= maxAttachmentBytes) { tooLarge }
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    } ?: error(unreadable)
}
