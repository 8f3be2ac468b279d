/*
 * Decodes a base64 attachment from a JSON object into the cache and opens it in a viewer through a
 * FileProvider URI. open prunes stale entries, writes the file under a fresh directory with a
 * safeName-cleaned name, then chooses a MIME type.
 */
package io.github.quatetix.mail

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object MailAttachmentFiles {
    /**
     * Keeps only the part after the last '/' or '\\', so "a/b\\c.txt" becomes "c.txt".
     */
    fun safeName(value: String): String {
        val cleaned = StringBuilder()

        value.substringAfterLast('/')
            .substringAfterLast('\\')
            .forEach { character ->
                // Control characters and ':' are dropped from the name.
                if (!character.isISOControl() && character !in ":") {
                    cleaned.append(character)
                }
            }

        // Capped at 120 characters before trimming; a name like "..." ends blank and becomes
        // "attachment".
        return cleaned.toString()
            .take(120)
            .trim()
            .trim('.')
            .ifBlank { "attachment" }
    }

    suspend fun open(context: Context, attachment: JSONObject) {
        val uri = withContext(Dispatchers.IO) {
            val root = File(context.cacheDir, "attachments")
            root.mkdirs()

            // Entries not modified for over seven days (604,800,000 ms) are deleted recursively.
            root.listFiles()
                .orEmpty()
                .filter { System.currentTimeMillis() - it.lastModified() > 7L * 24 * 60 * 60 * 1_000 }
                .forEach(File::deleteRecursively)

            // A random directory per call keeps equal filenames apart; check throws if creation
            // fails.
            val directory = File(root, UUID.randomUUID().toString())
            check(directory.mkdir())

            val file = File(directory, safeName(attachment.getString("filename")))
            file.writeBytes(Base64.decode(attachment.getString("base64"), Base64.DEFAULT))

            FileProvider.getUriForFile(
                context,
                "${context.packageName}.attachments",
                file,
            )
        }

        val filename = attachment.getString("filename")
        // A .pdf suffix overrides the JSON type fields; otherwise mime_type, then mime, then
        // octet-stream.
        val type = when {
            filename.endsWith(".pdf", ignoreCase = true) -> "application/pdf"
            else -> attachment.optString("mime_type").ifBlank {
                attachment.optString("mime").ifBlank { "application/octet-stream" }
            }
        }

        // The read grant, also attached via clipData, lets the viewer open the URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.clipData = ClipData.newRawUri("Attachment", uri)
        context.startActivity(intent)
    }
}
