/*
 * Sends JSON commands to a native mail library, which works on one SQLite file under the app's
 * files directory, and unwraps its replies. Each command is wrapped in a version 1 envelope and
 * run either locally or over the network with the secrets and roots bytes. A reply carrying the
 * same version returns its data or throws its error as MailFailure. Operations that change mail
 * state notify the launcher badge.
 */
package io.github.quatetix.mail

import android.app.Application
import java.io.File
import org.json.JSONObject

class MailRepository(private val application: Application) {
    val directory: File = File(application.filesDir, "mail").canonicalFile
    val path: String = File(directory, "mail.sqlite3").absolutePath

    fun execute(command: JSONObject): JSONObject {
        val result = response(NativeMail.execute(path, request(command)))
        // The badge is notified only after the native call returns, so a thrown failure skips it.
        if (
            command.optString("op") in
                setOf(
                    "prepare_account", "enable_account", "sync_window",
                    "flags", "move", "trash"
                )
        ) {
            LauncherBadgeProvider.changed(application)
        }
        return result
    }

    fun network(command: JSONObject, secrets: ByteArray, roots: ByteArray): JSONObject {
        val result = response(NativeMail.network(path, request(command), secrets, roots))
        if (
            command.optString("op") in
                setOf(
                    "sync", "flags", "move", "trash", "seen_online"
                )
        ) {
            LauncherBadgeProvider.changed(application)
        }
        return result
    }

    private fun request(command: JSONObject) =
        JSONObject().put("api", 1).put("command", command).toString()

    private fun response(text: String): JSONObject {
        val envelope = JSONObject(text)
        // Both sides must speak version 1, so a mismatched library stops here before ok or data is
        // read.
        if (envelope.getInt("api") != 1) {
            throw IllegalStateException("Update the app and native Mail library together")
        }
        if (envelope.getBoolean("ok")) return envelope.getJSONObject("data")
        val error = envelope.getJSONObject("error")
        throw MailFailure(error.getString("kind"), error.getString("message"))
    }
}
