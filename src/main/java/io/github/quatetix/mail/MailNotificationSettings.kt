/*
 * Composables that show the mail notification settings and ask Android for notification
 * permission. MailNotificationPermission runs an effect that prompts once, while an enabled
 * account exists and notifications are switched on. MailNotificationSettings draws the switches
 * and actions, and sends permission requests through allowNotifications. Each permission launcher
 * reports its result to model.notificationPermissionChanged, so the model can refresh its allowed
 * state. Both prompt paths set the same preference flag, so a prompt started from the settings
 * screen also stops the automatic one.
 */
package io.github.quatetix.mail

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.AuroraTextAction

// The notification permission is requested once an enabled account exists.
@Composable fun MailNotificationPermission(model: MailModel) {
    val context = LocalContext.current
    val requester =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            model.notificationPermissionChanged()
        }
    // `== true` turns a null snapshot or null account list into false, the same as having no
    // enabled account.
    val accountReady = model.snapshot?.accounts?.any(MailAccount::enabled) == true
    // Keying the effect on both values reruns it when either one changes, for example when
    // notifications are turned on after an account already exists.
    LaunchedEffect(accountReady, model.notificationsEnabled) {
        // notificationsEnabled is compared with true, so a null value skips the prompt just as
        // false does.
        if (!accountReady || model.notificationsEnabled != true) return@LaunchedEffect
        // Below API 33 there is no runtime notification permission to request.
        if (Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return@LaunchedEffect
        // The system prompt is requested at most once.
        val prompted = model.sync.preferences.getBoolean(KEY_PERMISSION_REQUESTED, false)
        if (prompted) return@LaunchedEffect
        // The flag is saved before launching, so the automatic prompt is not asked again whatever
        // the user answers.
        model.sync.preferences.edit().putBoolean(KEY_PERMISSION_REQUESTED, true).apply()
        requester.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

@Composable fun MailNotificationSettings(model: MailModel) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val requester = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { model.notificationPermissionChanged() }
    Column(
        modifier = Modifier.testTag("mail-notification-settings"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("New mail notifications", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The model is updated before any permission request, and the request is made only
            // when turning the switch on. Turning it off leaves the permission untouched.
            Switch(model.notificationsEnabled == true, onCheckedChange = {
                model.notifications(it)
                if (it) allowNotifications(context, model, requester)
            }, modifier = Modifier.testTag("mail-notifications"))
        }
        Text(
            "Alerts for new unread Inbox mail after the first sync. Initial imports and older downloads stay quiet. Alerts follow your sync interval; Android may delay background checks.",
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The warning appears only when the user has turned notifications on but the model reports
        // that Android does not allow them.
        if (model.notificationsEnabled == true && !model.notificationsAllowed) {
            Text(
                "Android notifications are blocked. Allow notifications or check Android settings.",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            AuroraTextAction(
                { allowNotifications(context, model, requester) },
                modifier = Modifier.testTag("allow-mail-notifications"),
            ) { Text("Allow notifications") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show sender and subject", modifier = Modifier.weight(1f))
            // The preview switch keeps its stored value but can only be changed while
            // notifications are explicitly enabled.
            Switch(
                model.notificationPreviews,
                model::notificationPreview,
                enabled = model.notificationsEnabled == true,
                modifier = Modifier.testTag("mail-notification-previews"),
            )
        }
        Text(
            "Off shows only a new-mail count. Lock-screen notifications provide a redacted version; Android's privacy settings control what is shown.",
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Opens the system's per-app notification settings for this package, where blocked
        // notifications can be allowed again.
        AuroraTextAction({
            context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
        }) { Text("Android notification settings") }
        // The error text is shown whenever the "notification-error" preference is true at
        // composition time.
        if (model.sync.preferences.getBoolean("notification-error", false)) {
            Text(
                "Notification progress could not be saved. The next sync will retry.",
                color = colors.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * On API 33 and above without the grant, this sets the prompted flag and launches the system
 * prompt, and the launcher's callback then notifies the model. Otherwise it notifies the model at
 * once. For example, on API 32 the first branch is skipped and notificationPermissionChanged runs
 * directly.
 */
private fun allowNotifications(
    context: Context,
    model: MailModel,
    requester: ManagedActivityResultLauncher<String, Boolean>,
) {
    if (Build.VERSION.SDK_INT >= 33 &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        // Writing the shared flag here stops MailNotificationPermission from prompting again
        // later.
        model.sync.preferences.edit().putBoolean(KEY_PERMISSION_REQUESTED, true).apply()
        requester.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else model.notificationPermissionChanged()
}

/**
 * This key is read and written by both composables, so it ties their prompt-once behavior
 * together.
 */
private const val KEY_PERMISSION_REQUESTED = "notification-permission-requested"
