package io.github.quatetix.mail

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * Parallel to ACCOUNT_POLL_LABELS by index, so both lists must keep the same order and length. 0
 * means no polling.
 */
val ACCOUNT_POLL_SECONDS = listOf(0, 4 * 60, 30 * 60, 60 * 60, 4 * 60 * 60)
val ACCOUNT_POLL_LABELS = listOf("Don't poll", "Every 4 minutes", "Every 30 minutes", "Every hour", "Every 4 hours")
/**
 * Parallel to POP_RETENTION_LABELS by index. Null means mail stays on the server.
 */
val POP_RETENTION_DAYS: List<Int?> = listOf<Int?>(null, 7, 14, 30)
val POP_RETENTION_LABELS = listOf("Leave on server", "After 7 days", "After 14 days", "After 30 days")

/**
 * Seconds missing from the list fall back to whole minutes, rounded down, so 150 gives "Every 2
 * minutes".
 */
fun pollLabel(seconds: Int): String =
    ACCOUNT_POLL_LABELS.getOrElse(ACCOUNT_POLL_SECONDS.indexOf(seconds)) {
        "Every ${seconds / 60} minutes"
    }

/**
 * Null finds index 0 and reads "Leave on server". Any other unlisted count falls back, so 60 gives
 * "After 60 days".
 */
fun retentionLabel(days: Int?): String =
    POP_RETENTION_LABELS.getOrElse(POP_RETENTION_DAYS.indexOf(days)) {
        "After $days days"
    }

@Composable
private fun AccountField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    tag: String,
    type: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Autocorrect is off so the keyboard cannot rewrite typed values.
    val options = KeyboardOptions(autoCorrectEnabled = false, keyboardType = type)
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth().testTag(tag),
        enabled = enabled,
        label = { Text(label) },
        keyboardOptions = options,
        singleLine = true,
    )
}

@Composable
private fun AccountPassword(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    tag: String,
    enabled: Boolean,
) {
    val options = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password)
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        enabled = enabled,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = options,
        singleLine = true,
    )
}
