package io.github.quatetix.mail

import org.json.JSONObject

internal suspend fun MailModel.remoteImagesBody(
    original: JSONObject,
    rememberSender: Boolean,
    allowed: Boolean,
    key: JSONObject,
    serial: Int,
) {
    try {
        var rememberedImages = original.optBoolean("remembered_images")
        // Look up the sender when remembering, or when blocking a sender whose images were
        // remembered, so the flag reflects the stored sender state after the change.
        if (rememberSender || (!allowed && rememberedImages)) {
            rememberedImages =
                local(command("sender_images",
                    "account" to key.getString("account_id"),
                    "sender" to original.getString("sender"),
                    "allowed" to allowed,
                )).getBoolean("remembered_images")
        }
        val updated = if (original.optBoolean("online"))
            original.copy().apply {
                put("html", opt(if (allowed) "html_allowed" else "html_blocked"))
                put("remote_images", allowed)
                put("remembered_images", rememberedImages)
            }
        else
            local(command("read", "key" to key, "remote" to allowed))
        // Apply only if no newer read started and the same message is still open; otherwise a late
        // result would overwrite newer content.
        if (serial == readerGeneration && reader?.optJSONObject("key")?.toString() == key.toString()) {
            // Keep the reader's current unread state rather than the one carried by the updated
            // copy.
            updated.put("unread", reader!!.optBoolean("unread"))
            reader = updated
        }
    } catch (e: Exception) {
        failure(e)
    } finally {
        // Cleared on success and failure alike, so the permission action never stays blocked.
        imagePermissionBusy = false
    }
}
