/*
 * Builds JSON commands, reads optional strings, copies objects, and sorts folders with standard
 * roles first in a fixed order, then by name.
 */
package io.github.quatetix.mail

import org.json.JSONArray
import org.json.JSONObject

internal fun command(op: String, vararg fields: Pair<String, Any?>): JSONObject {
    val value = JSONObject().put("op", op)
    // In org.json, putting a null value removes the key, so nulls go in as JSONObject.NULL and the
    // key stays present.
    fields.forEach { (key, data) -> value.put(key, data ?: JSONObject.NULL) }
    return value
}

/**
 * A missing key, a JSON null and an empty string all read as null.
 */
internal fun JSONObject.optional(name: String): String? =
    if (isNull(name)) null else optString(name).ifEmpty { null }

internal fun JSONArray.objects(): List<JSONObject> =
    List(length()) { index -> getJSONObject(index) }

internal fun JSONObject.copy(): JSONObject = JSONObject(toString())

internal val STANDARD_FOLDER_ROLES = listOf("inbox", "drafts", "sent", "archive", "spam", "trash")

internal fun orderedFolders(folders: List<MailFolder>): List<MailFolder> =
    folders.sortedWith(
        compareBy<MailFolder> {
            // Roles outside the list get rank 6, after every standard role; ties sort
            // case-insensitively, then case-sensitively.
            STANDARD_FOLDER_ROLES.indexOf(it.role).takeIf { rank -> rank >= 0 } ?: STANDARD_FOLDER_ROLES.size
        }
            .thenBy { it.name.lowercase() }
            .thenBy { it.name },
    )
