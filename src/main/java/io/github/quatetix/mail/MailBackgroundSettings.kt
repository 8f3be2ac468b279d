/*
 * Shows the mail sync's background-check status in settings, using an outcome string and
 * timestamps stored in SharedPreferences under "background-" keys. A change listener bumps a
 * counter so the remembered reads refresh while the screen is visible. The listener is removed
 * when the composable leaves. The status line, optional error and last-check lines, and battery
 * guidance come from those reads plus model flags. A text action opens the app's system details
 * page, and two helpers query restriction and battery-optimization state.
 */
package io.github.quatetix.mail

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.AuroraTextAction
import java.util.Date

@Composable
fun MailBackgroundSettings(model: MailModel) {
    val context = LocalContext.current
    val preferences = model.sync.preferences
    val sync by model.sync.state.collectAsState()
    // Bumped whenever a "background-" preference changes so the reads below are refreshed.
    val outcomes = remember { mutableIntStateOf(0) }
    // Keyed on the preferences instance, so a new instance re-registers the listener. The
    // onDispose lambda keeps a strong reference to it, and SharedPreferences itself holds
    // listeners only weakly.
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key?.startsWith("background-") == true) outcomes.intValue += 1
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Each read reruns only when the counter changes, so any "background-" change rereads all
    // three values together.
    val outcome = remember(outcomes.intValue) {
        preferences.getString("background-outcome", null)
    }
    val lastCheck = remember(outcomes.intValue) {
        preferences.getLong("background-last-check", 0L)
    }
    val lastAttempt = remember(outcomes.intValue) {
        preferences.getLong("background-last-attempt", 0L)
    }
    // Checks count as off unless automatic sync is on and the interval is above zero.
    val enabled = model.automatic && model.backgroundMinutes > 0
    // The first match wins, so order matters. For example, outcome "checking" with sync.active
    // false skips the second branch and shows the interrupted message. A null or unknown outcome
    // reaches the waiting text.
    val status = when {
        !enabled -> "Background checks are off"
        outcome == "checking" && sync.active -> "Checking mail in the background"
        outcome == "checked" -> "Last background check: ${formatTime(context, lastCheck)}"
        outcome == "retry" -> "Background check waiting to retry · ${formatTime(context, lastAttempt)}"
        outcome == "account_error" -> "Background check needs attention · ${formatTime(context, lastAttempt)}"
        outcome == "not_due" -> "Scheduled job ran · ${formatTime(context, lastAttempt)} · Account checks were not due"
        outcome == "no_accounts" -> "No enabled mail accounts"
        outcome == "paused" || outcome == "checking" -> "Background check interrupted; Android will resume scheduled work"
        else -> "Waiting for the first scheduled background check"
    }
    Column(
        modifier = Modifier.testTag("mail-background-status"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The stored error is shown only for the two failure outcomes. It is read on each
        // recomposition rather than remembered.
        if (enabled && outcome in listOf("retry", "account_error")) {
            preferences.getString("background-error", null)?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        // A lastCheck of 0 means no check has completed, so this line is hidden then. It is also
        // skipped when the status line already shows the time.
        if (enabled && lastCheck > 0 && outcome != "checked") {
            Text(
                "Last completed check: ${formatTime(context, lastCheck)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        val restricted = model.backgroundRestricted
        val battery = model.batteryOptimized
        // Restriction is tested before battery optimization, so its message wins when both flags
        // are true.
        val guidance = when {
            restricted -> "Android restricts Mail in the background. Open App battery usage in Android settings to allow background checks."
            battery -> "Android battery optimization is on. It can delay checks while the phone is locked. For fewer delays, choose unrestricted use in App battery usage."
            else -> "Android battery optimization is off for Mail. Scheduled checks still follow Android's network and job limits."
        }
        Text(guidance, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        AuroraTextAction(
            {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ),
                )
            },
            Modifier.testTag("mail-android-background-settings"),
        ) {
            Text("Android battery and background settings")
        }
    }
}

/**
 * Joins the device's locale date format and time format with a space.
 */
private fun formatTime(context: Context, millis: Long): String {
    val timestamp = Date(millis)
    return "${DateFormat.getDateFormat(context).format(timestamp)} ${DateFormat.getTimeFormat(context).format(timestamp)}"
}

/**
 * True when the user has restricted this app's background activity in system settings.
 */
fun androidBackgroundRestricted(context: Context): Boolean =
    context.getSystemService(ActivityManager::class.java).isBackgroundRestricted

/**
 * Negated, so true means the system is still applying battery optimization to this package.
 */
fun androidBatteryOptimized(context: Context): Boolean =
    !context.getSystemService(PowerManager::class.java)
        .isIgnoringBatteryOptimizations(context.packageName)
