/*
 * Draws one row of a mail list as a Compose column: a clickable row holding a status or selection
 * marker, the sender avatar, a sender and date line, a subject line and a preview line, followed
 * by an inset divider. The class holds the model, row, color scheme and context, and is then
 * called as a composable through invoke. A long click is wired to ToggleSelectionAction and a
 * plain click to SelectOrReadAction. Both are built from the same model and row.
 */
package io.github.quatetix.mail

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date

/**
 * Holds no state of its own; everything shown is read from the constructor values each time invoke
 * composes.
 */
internal class MessageRowContent(
    private val model: MailModel,
    private val row: MailRow,
    private val scheme: ColorScheme,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        // The test tag embeds row.identity, so tests can find a given row by its identity.
        Column(
            Modifier
                .fillMaxWidth()
                .combinedClickable(onLongClick = ToggleSelectionAction(model, row), onClick = SelectOrReadAction(model, row))
                .testTag("message:${row.identity}"),
        ) {
            Row(
                Modifier.padding(start = 16.dp, end = 20.dp, top = 10.dp, bottom = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // In selecting mode the marker slot shows a circle that is checked when
                // row.identity is in model.selected. Its toggle uses the same action as a long
                // click on the row.
                if (model.selecting) {
                    MailSelectionCircle(row.identity in model.selected, row.identity, ToggleSelectionAction(model, row))
                } else {
                    // A fixed 12 by 44 dp box keeps the avatar in the same place whether a dot, an
                    // icon or nothing is drawn.
                    Box(Modifier.width(12.dp).height(44.dp), contentAlignment = Alignment.Center) {
                        // Unread is checked first, so a row that is both unread and replied shows
                        // only the dot.
                        if (row.unread) {
                            Canvas(Modifier.size(7.dp), PrimaryCircleDraw(scheme))
                        } else if (row.replied) {
                            MailIcon("reply", Modifier.size(12.dp), scheme.onSurfaceVariant)
                        }
                    }
                }
                Spacer(Modifier.width(8.dp))
                Avatar(row.senderAvatar)
                Spacer(Modifier.width(12.dp))
                // Weight 1 gives the text column the width left over, so the trailing flag and
                // attachment icons keep their space and long text is ellipsized instead.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            row.senderLabel,
                            Modifier.weight(1f),
                            color = scheme.onBackground,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 20.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                        Spacer(Modifier.width(8.dp))
                        // row.date is multiplied by 1000 before building the Date, so a value of
                        // 1700 becomes 1,700,000 milliseconds. Online rows show the date, and the
                        // others show the time of day.
                        Text(
                            (if (row.online) DateFormat.getDateFormat(context) else DateFormat.getTimeFormat(context)).format(Date(row.date * 1000)),
                            color = scheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                    }
                    Text(
                        row.subject.ifEmpty { "(No subject)" },
                        color = scheme.onBackground,
                        fontSize = 15.sp,
                        lineHeight = 19.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                    // Online rows show the folder from row.key with an open-online hint, even when
                    // a preview exists. A row that is not online and has an empty preview shows
                    // "No preview".
                    Text(
                        when {
                            row.online -> row.key.getString("folder") + " \u00b7 Tap to open online"
                            row.preview.isEmpty() -> "No preview"
                            else -> row.preview
                        },
                        color = scheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                }
                // The flag and attachment icons are independent, so both can appear, each after
                // its own 6 dp spacer.
                if (row.starred) {
                    Spacer(Modifier.width(6.dp))
                    MailIcon("flag", Modifier.size(14.dp), scheme.primary)
                }
                if (row.attachments) {
                    Spacer(Modifier.width(6.dp))
                    MailIcon("attachment", Modifier.size(14.dp), scheme.onSurfaceVariant)
                }
            }
            // Of the 92 dp start inset, 48 dp matches the row's start padding, the marker box and
            // the two spacers around the avatar.
            HorizontalDivider(
                Modifier.padding(start = 92.dp, end = 20.dp),
                color = scheme.outline.copy(alpha = 0.45f),
            )
        }
    }
}
