/*
 * Draws one Outbox entry of a lazy list as a rounded card showing the subject, recipients, a
 * status line and a row of action buttons, all taken from the draft JSON object at the given
 * index. The draft's "state" string decides both the status wording and which buttons appear.
 * Every button is disabled while the shared activity state reports an active operation. Clicks go
 * to the mail model, either directly or through action objects built from the model and the draft.
 * Because activity is a Compose State read during composition, a change to it recomposes the card
 * and updates the buttons.
 */
package io.github.quatetix.mail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/**
 * Serves as the item content lambda for an indexed lazy list; the LazyItemScope argument is never
 * used, and index must lie within items.
 */
internal class OutboxListItemsContent(
    private val items: List<JSONObject>,
    private val colors: ColorScheme,
    private val model: MailModel,
    private val activity: State<MailActivity>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The opt-in is needed for FlowRow, which lets the buttons wrap onto extra lines when they do
     * not fit on one row.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator override fun invoke(scope: LazyItemScope, index: Int) {
        run {
            val draft = items[index]
            // getString throws a JSONException when the draft has no state, while the optString
            // reads fall back to an empty string, so a draft with no id gets test tags that end at
            // the colon.
            val state = draft.getString("state")
            val id = draft.optString("id")
            Surface(
                modifier = Modifier.testTag("outbox:$id"),
                shape = RoundedCornerShape(20.dp),
                color = colors.surface,
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(draft.optString("subject").ifEmpty { "New message" }, color = colors.onSurface, fontWeight = FontWeight.SemiBold)
                    Text(
                        draft.optString("to"),
                        color = colors.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Known states map to fixed wording and any other state is shown as its raw
                    // text; only queued checks connectivity, and only unknown and failed are drawn
                    // in the error color.
                    Text(when (state) {
                    "queued" -> if (model.sync.online()) "Queued for sending" else "Waiting for connection"
                    "sending" -> "Sending…"
                    "sent_unfiled" -> "Sent successfully. Saving the Sent copy is pending; do not resend."
                    "unknown" -> "Delivery uncertain. Check Sent or ask the recipient before sending again."
                    "failed" -> "Could not send. Review the account and retry."
                    else -> state
                    }
                        , color = if (state in listOf("unknown", "failed")) colors.error else colors.onSurfaceVariant)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Open is shown in every state: a sending or sent_unfiled draft gets only
                        // this button, while a failed one gets all five.
                        TextButton(
                            onClick = EditDraftAction(model, draft),
                            modifier = Modifier.testTag("outbox-open:$id"),
                            enabled = !activity.value.active,
                        ) {
                                        Text("Open")
                                    }
                        // Discard is offered only before sending starts or after a failure; the model
                        // reloads the Outbox once it is done.
                        if (state in listOf("queued", "failed")) {
                            TextButton(
                                onClick = {
                                    model.discardQueuedDraft(draft)
                                },
                                modifier = Modifier.testTag("outbox-discard:$id"),
                                enabled = !activity.value.active,
                            ) {
                                        Text("Discard")
                            }
                        }
                        // The button labelled Mark sent calls markSendUncertain on the model and
                        // appears only for failed drafts.
                        if (state == "failed") {
                            TextButton(
                                onClick = {
                                    model.markSendUncertain(draft)
                                },
                                modifier = Modifier.testTag("outbox-mark-sent:$id"),
                                enabled = !activity.value.active,
                            ) {
                                        Text("Mark sent")
                            }
                        }
                        // Retry takes its label from a shared composable instead of an inline
                        // Text.
                        if (state == "failed") {
                            TextButton(
                                onClick = RetryOutboxAction(model, draft),
                                modifier = Modifier.testTag("outbox-retry:$id"),
                                enabled = !activity.value.active,
                                content = ComposableSingletonsMailUi.retryButton,
                            )
                        }
                        // Return to drafts appears for queued, failed and unknown drafts, so an
                        // unknown draft shows only Open and this button.
                        if (state in listOf("queued", "failed", "unknown")) {
                            TextButton(
                                onClick = ReturnToDraftsAction(model, draft),
                                modifier = Modifier.testTag("outbox-return-to-drafts:$id"),
                                enabled = !activity.value.active,
                                content = ComposableSingletonsMailUi.returnToDraftsButton,
                            )
                        }
                    }
                    }
                }
        }
    }
}
