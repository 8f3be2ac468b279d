/*
 * Draws a round, checkbox-like selection marker for one mail item. The 28dp circle is filled with
 * the primary color and shows a check icon when selected, and is only outlined when not. A tap
 * calls toggle without passing a value, so the caller owns the selected state and must flip it.
 */
package io.github.quatetix.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun MailSelectionCircle(
    selected: Boolean,
    identity: String,
    toggle: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The outer box takes a 28 by 44 dp slot and centers the circle in it vertically.
    Box(Modifier.width(28.dp).height(44.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier.size(28.dp)
                .clip(CircleShape)
                .background(if (selected) scheme.primary else Color.Transparent)
                .border(
                    1.5.dp,
                    if (selected) scheme.primary else scheme.onSurfaceVariant,
                    CircleShape,
                )
                .toggleable(selected, role = Role.Checkbox, onValueChange = { toggle() })
                .testTag("selection:$identity"),
            contentAlignment = Alignment.Center,
        ) {
            // The check appears only when selected. It uses onPrimary so it shows against the
            // primary fill.
            if (selected) MailIcon("check", Modifier.size(18.dp), scheme.onPrimary)
        }
    }
}
