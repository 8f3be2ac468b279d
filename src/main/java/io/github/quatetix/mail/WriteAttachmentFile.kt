/*
 * Decodes the attachment's base64 content and writes it to a content URI.
 */
package io.github.quatetix.mail

import android.content.Context
import android.net.Uri
import android.util.Base64
import org.json.JSONObject

fun writeAttachmentFile(attachment: JSONObject, context: Context, uri: Uri) {
    val bytes = Base64.decode(attachment.getString("base64"), Base64.DEFAULT)
    // A null stream from the resolver throws instead of silently writing nothing.
    context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
        ?: throw IllegalStateException("Cannot write this file")
}
