package io.github.quatetix.mail

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.json.JSONArray

/**
 * Answers the launcher's unread badge: one row with the unread total of all Inboxes, the same
 * count the new-mail notifications show.
 */
class LauncherBadgeProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val context = requireNotNull(context)
        // An empty cursor list asks for every account's current head without advancing anything.
        val heads = MailRepository(context.applicationContext as Application)
            .execute(command("notification_poll", "after" to JSONArray()))
            .getJSONArray("heads").objects()
        return MatrixCursor(arrayOf(COUNT)).apply {
            addRow(arrayOf(heads.sumOf { it.getJSONObject("cursor").getInt("unread") }))
            setNotificationUri(context.contentResolver, URI)
        }
    }

    override fun getType(uri: Uri): String = "vnd.android.cursor.item/vnd.$AUTHORITY.unread"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ) = 0

    companion object {
        const val AUTHORITY = "io.github.quatetix.mail.badge"
        const val COUNT = "count"
        val URI: Uri = Uri.parse("content://$AUTHORITY/unread")

        fun changed(context: Context) {
            context.contentResolver.notifyChange(URI, null)
        }
    }
}
