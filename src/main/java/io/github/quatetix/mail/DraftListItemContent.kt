/*
 * Draws one draft-list row as a clickable column showing subject, recipients and a body preview,
 * followed by a faint divider. Tapping the row runs a DraftListEditDraft holding that row's draft,
 * and the draft's id becomes the row's test tag.
 */
package io.github.quatetix.mail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun LazyItemScope.DraftListItemContent(
    items: List<JSONObject>,
    index: Int,
    model: MailModel,
    colors: ColorScheme
) {
    // The index must be within items.
    val draft = items[index]
    // Keying remember on model and draft keeps the same callback across recompositions and builds
    // a new one only when either changes, so clickable is not handed a fresh object each time.
    val onClick = remember(model, draft) { DraftListEditDraft(model, draft) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("draft:" + draft.optString("id"))
            .padding(vertical = 16.dp)
    ) {
        Text(
            text = draft.optString("subject").ifEmpty { "New message" },
            color = colors.onBackground,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = draft.optString("to").ifEmpty { "No recipients" },
            color = colors.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = draft.optString("body"),
            color = colors.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
    HorizontalDivider(color = colors.outline.copy(alpha = 0.45f))
}
