/*
 * Holds the allowed background-check intervals and mail download windows with their display
 * labels, reads a saved interval from SharedPreferences with a fallback, turns minute counts into
 * text, and draws a labeled dropdown picker that reports the chosen position. DOWNLOAD_WINDOWS and
 * DOWNLOAD_LABELS are matched by position, so one index from MailPreferenceChoice picks both a
 * stored key and its label.
 */
package io.github.quatetix.mail

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Minutes between background checks, where 0 is shown as "Off" by intervalLabel.
 */
val BACKGROUND_INTERVALS = listOf(0, 15, 30, 60, 120, 240)
val DOWNLOAD_WINDOWS = listOf(
    "one_month",
    "three_months",
    "six_months",
    "twelve_months",
    "twenty_four_months",
    "thirty_six_months",
    "all"
)
/**
 * Must keep the same order and length as DOWNLOAD_WINDOWS, since one index selects from both
 * lists.
 */
val DOWNLOAD_LABELS = listOf(
    "Last month",
    "Last 3 months",
    "Last 6 months",
    "Last 12 months",
    "Last 24 months",
    "Last 36 months",
    "All mail"
)

/**
 * A missing key, or any saved value not in BACKGROUND_INTERVALS such as 45, falls back to 15.
 */
fun backgroundInterval(preferences: SharedPreferences): Int =
    preferences.getInt("background-minutes", 15).takeIf { it in BACKGROUND_INTERVALS } ?: 15

/**
 * Whole hours come from integer division, so 120 gives "2 hours" and 240 gives "4 hours".
 */
fun intervalLabel(minutes: Int): String = when (minutes) {
    0 -> "Off"
    15, 30 -> "$minutes minutes"
    60 -> "1 hour"
    else -> "${minutes / 60} hours"
}

@Composable
fun MailPreferenceChoice(
    label: String,
    selected: String,
    tag: String,
    choices: List<String>,
    enabled: Boolean = true,
    select: (Int) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, fontWeight = FontWeight.SemiBold)
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier.fillMaxWidth().testTag(tag),
                enabled = enabled
            ) {
                Text(selected)
            }
            // The menu opens only while enabled, so disabling the picker also hides a menu that is
            // already open.
            DropdownMenu(
                expanded = expanded && enabled,
                onDismissRequest = { expanded = false }
            ) {
                // Each item's test tag adds its index to tag, and a pick closes the menu before
                // passing that index to select.
                choices.forEachIndexed { index, choice ->
                    DropdownMenuItem(
                        text = { Text(choice) },
                        onClick = {
                            expanded = false
                            select(index)
                        },
                        modifier = Modifier.testTag("$tag-choice-$index")
                    )
                }
            }
        }
    }
}
