package io.github.quatetix.mail

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.compose.ui.graphics.toArgb
import org.json.JSONArray
import org.json.JSONException

/** Posts, groups, updates, and clears one private per-account digest. */
class MailNotifications(
    private val application: Application,
    private val repository: MailRepository,
    private val preferences: SharedPreferences,
    private val permission: () -> Boolean = { allowed(application) },
) {
    private val manager = application.getSystemService(NotificationManager::class.java)

    init {
        manager.createNotificationChannel(NotificationChannel(
            CHANNEL, "New mail", NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "New unread messages in your Inboxes"
            // The lock screen shows only the public placeholder built in post().
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setShowBadge(true)
        })
    }

    @Synchronized
    @Throws(JSONException::class)
    fun seedIfNeeded() {
        // The first run stores cursors without posting, so mail already unread is never announced.
        if (!preferences.contains("notification-cursors")) update(false)
    }

    @Synchronized
    @Throws(JSONException::class)
    fun update(emit: Boolean) {
        // Unreadable stored cursors fall back to an empty list and polling starts from scratch.
        val previous = runCatching {
            JSONArray(preferences.getString("notification-cursors", "[]"))
        }.getOrDefault(JSONArray())
        val heads = command("notification_poll", "after" to previous).let(repository::execute)
            .getJSONArray("heads").objects()
        val accounts = repository.execute(command("accounts"))
            .getJSONArray("accounts").objects().map(::MailAccount).associateBy { it.id }
        val byAccount = heads.groupBy { it.getJSONObject("cursor").getJSONObject("key").getString("account_id") }
        manager.activeNotifications
            .filter { it.tag?.startsWith(PREFIX) == true }
            .forEach { notification ->
                val account = notification.tag.removePrefix(PREFIX)
                // Cancel a digest when notifications are off or its account has no unread left.
                // Accounts missing from this poll sum to 0 and are cancelled too.
                if (!preferences.getBoolean("notifications", true) ||
                    byAccount[account].orEmpty().sumOf { it.getJSONObject("cursor").getInt("unread") } == 0
                )
                    manager.cancel(notification.tag, notification.id)
            }
        if (emit && preferences.getBoolean("notifications", true) && permission()) {
            byAccount.forEach { (account, changes) ->
                val arrivals = changes.sumOf { it.getInt("new_unread") }
                // Accounts with no new arrivals keep their current digest unchanged.
                if (arrivals <= 0) return@forEach
                val first = changes.firstOrNull { it.getInt("new_unread") > 0 }
                // A preview is shown only when previews are enabled and exactly one message
                // arrived with a non-blank subject. For example, 3 arrivals give "3 new unread
                // messages".
                val text = if (
                    preferences.getBoolean("notification-previews", false) &&
                    arrivals == 1 && !first?.optString("subject").isNullOrBlank()
                )
                    "${first!!.getString("sender_label")} · ${first.optString("subject")}"
                 else if (arrivals == 1) "1 new unread message" else "$arrivals new unread messages"
                // The badge number is the account's total unread count, not the number of
                // arrivals.
                post(
                    account, accounts[account]?.name ?: "Aurora Mail", text,
                    changes.sumOf { it.getJSONObject("cursor").getInt("unread") },
                )
            }
        }
        // Cursors advance even when emit is false or permission is missing, so those arrivals are
        // never announced later.
        val cursors = JSONArray().apply { heads.forEach { put(it.getJSONObject("cursor")) } }
        // A synchronous commit. If it fails, this throws and the error flag stays as it was.
        check(preferences.edit()
            .putString("notification-cursors", cursors.toString())
            .putBoolean("notification-error", false)
            .commit()) { "Could not save notification progress" }
    }

    private fun post(account: String, title: String, text: String, unread: Int) {
        val intent = Intent(application, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            data = Uri.parse("aurora-mail://inbox/$account")
            putExtra(ACCOUNT, account)
        }
        // The per-account data URI makes each account's PendingIntent distinct despite request
        // code 0.
        val action = PendingIntent.getActivity(
            application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )
        val placeholder = Notification.Builder(application, CHANNEL)
            .setSmallIcon(R.drawable.ic_aurora_notification)
            .setContentTitle("Aurora Mail")
            .setContentText("New mail")
            .build()
        val notification = Notification.Builder(application, CHANNEL)
            .setSmallIcon(R.drawable.ic_aurora_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(action)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_EMAIL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(placeholder)
            .setNumber(unread)
            .setColor(AuroraTokens.DarkAccent.toArgb())
            .setOnlyAlertOnce(false)
            .build()
        try {
            // A fixed id plus a per-account tag keeps one digest per account, replaced on each
            // post. A permission revoked after the check is ignored.
            manager.notify(tag(account), 1, notification)
        } catch (_: SecurityException) {
        }
    }

    companion object {
        const val ACCOUNT = "notification-account"
        const val CHANNEL = "aurora-mail-new"
        const val PREFIX = "$CHANNEL:"
        fun tag(account: String) = "$PREFIX$account"

        fun allowed(context: Context): Boolean {
            val manager = context.getSystemService(NotificationManager::class.java)
            // The runtime permission exists only from API 33. A blocked channel also counts as not
            // allowed.
            return (Build.VERSION.SDK_INT < 33 ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) &&
                manager.areNotificationsEnabled() &&
                manager.getNotificationChannel(CHANNEL)?.importance !=
                    NotificationManager.IMPORTANCE_NONE
        }

        /** Removes only Aurora Mail's account digests. */
        fun clear(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.activeNotifications
                .filter { it.tag?.startsWith(PREFIX) == true }
                .forEach { manager.cancel(it.tag, it.id) }
        }
    }
}
