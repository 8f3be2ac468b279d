package io.github.quatetix.mail

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

// Placeholder icons: each name is one plain solid shape, given as polygon points in a unit square.
private val iconShapes: Map<String, List<Pair<Float, Float>>> = mapOf(
    "back" to listOf(.7f to .15f, .25f to .5f, .7f to .85f),
    "next" to listOf(.3f to .15f, .75f to .5f, .3f to .85f),
    "up" to listOf(.15f to .7f, .5f to .25f, .85f to .7f),
    "down" to listOf(.15f to .3f, .5f to .75f, .85f to .3f),
    "close" to listOf(
        .2f to .1f, .5f to .4f, .8f to .1f, .9f to .2f, .6f to .5f, .9f to .8f,
        .8f to .9f, .5f to .6f, .2f to .9f, .1f to .8f, .4f to .5f, .1f to .2f,
    ),
    "check" to listOf(.1f to .5f, .2f to .4f, .4f to .6f, .8f to .2f, .9f to .3f, .4f to .8f),
    "trash" to listOf(.15f to .2f, .85f to .2f, .75f to .9f, .25f to .9f),
    "folder" to listOf(.1f to .2f, .4f to .2f, .5f to .3f, .9f to .3f, .9f to .85f, .1f to .85f),
    "flag" to listOf(.2f to .1f, .85f to .1f, .65f to .35f, .85f to .6f, .3f to .6f, .3f to .95f, .2f to .95f),
    "reply" to listOf(.1f to .5f, .45f to .15f, .45f to .38f, .9f to .38f, .9f to .62f, .45f to .62f, .45f to .85f),
    "move" to listOf(.9f to .5f, .55f to .15f, .55f to .38f, .1f to .38f, .1f to .62f, .55f to .62f, .55f to .85f),
    "compose" to listOf(.7f to .1f, .9f to .3f, .35f to .85f, .1f to .9f, .15f to .65f),
    "send" to listOf(.1f to .1f, .9f to .5f, .1f to .9f, .25f to .5f),
    "picture" to listOf(.1f to .85f, .4f to .35f, .55f to .6f, .7f to .45f, .9f to .85f),
    "mail" to listOf(.1f to .25f, .9f to .25f, .9f to .75f, .1f to .75f),
    "refresh" to listOf(.5f to .1f, .85f to .3f, .85f to .7f, .5f to .9f, .15f to .7f, .15f to .3f),
    "settings" to listOf(
        .35f to .1f, .65f to .1f, .9f to .35f, .9f to .65f, .65f to .9f, .35f to .9f, .1f to .65f, .1f to .35f,
    ),
    "star" to List(10) { point ->
        val radius = if (point % 2 == 0) .45f else .2f
        val angle = Math.PI * point / 5 - Math.PI / 2
        (.5f + radius * cos(angle).toFloat()) to (.52f + radius * sin(angle).toFloat())
    },
)

private val iconAliases = mapOf(
    "chevronright" to "next", "forward" to "next", "chevrondown" to "down", "expand" to "down",
    "x" to "close", "delete" to "trash", "edit" to "compose", "image" to "picture", "unflag" to "flag",
    "sync" to "refresh", "envelope" to "mail", "read" to "mail", "unread" to "mail",
)

@Composable
fun MailIcon(name: String, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    val key = name.lowercase().let { iconAliases[it] ?: it }
    val points = iconShapes[key]
    Canvas(modifier.size(24.dp)) {
        when {
            points != null -> drawPath(
                Path().apply {
                    points.forEachIndexed { index, (x, y) ->
                        if (index == 0) moveTo(x * size.width, y * size.height) else lineTo(x * size.width, y * size.height)
                    }
                    close()
                },
                tint,
            )
            key == "search" -> drawCircle(tint, size.minDimension * .35f, Offset(size.width * .45f, size.height * .45f))
            key == "attachment" -> drawRoundRect(
                tint,
                Offset(size.width * .35f, size.height * .1f),
                Size(size.width * .3f, size.height * .8f),
                CornerRadius(size.width * .15f),
            )
            key == "none" -> Unit
            else -> drawRoundRect(
                tint,
                Offset(size.width * .2f, size.height * .2f),
                Size(size.width * .6f, size.height * .6f),
                CornerRadius(size.width * .1f),
            )
        }
    }
}

@Composable
fun CircleAction(
    icon: String,
    description: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    FilledTonalIconButton(onClick, modifier.semantics { contentDescription = description }, enabled) {
        MailIcon(icon, Modifier.size(20.dp))
    }
}

// Up to two letters: the string itself when short, else initials of a name or address.
internal fun avatarInitials(value: String): String {
    val words = value.substringBefore('@').split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
    return when {
        value.isNotBlank() && value.trim().length <= 2 -> value.trim().uppercase()
        words.size >= 2 -> "${words[0].first()}${words[1].first()}".uppercase()
        words.isNotEmpty() -> words[0].take(1).uppercase()
        else -> "?"
    }
}

@Composable
fun Avatar(value: String, modifier: Modifier = Modifier) {
    // A "#RRGGBB" value is a colour of its own; anything else picks a colour from its hash.
    val own = value.takeIf { it.length == 7 && it.startsWith("#") }?.substring(1)?.toLongOrNull(16)
        ?.let { Color(0xFF000000L or it) }
    val background = own ?: listColor(listColorNames[Math.floorMod(value.hashCode(), listColorNames.size)])
    Box(modifier.size(40.dp).clip(CircleShape).background(background), contentAlignment = Alignment.Center) {
        if (own == null) Text(avatarInitials(value), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun MailFolderRow(
    row: MailFolderTreeRow,
    expanded: Boolean,
    isLast: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
) {
    val node = row.node
    val colors = MaterialTheme.colorScheme
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = node.folder?.selectable == true, onClick = onOpen)
                .testTag("folder:${node.name}")
                .padding(start = (20 + row.depth.coerceAtMost(6) * 16).dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            MailIcon("folder", Modifier.size(20.dp), colors.onSurfaceVariant)
            Text(
                node.title,
                Modifier.weight(1f).padding(vertical = 14.dp),
                color = if (node.folder?.selectable == true) colors.onSurface else colors.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val unread = node.folder?.unread ?: 0
            if (unread > 0) Text("$unread", color = colors.primary, fontWeight = FontWeight.SemiBold)
            if (node.children.isNotEmpty()) {
                IconButton(
                    onToggle,
                    Modifier.testTag("expand-folder:${node.name}")
                        .semantics { contentDescription = "${if (expanded) "Collapse" else "Expand"} ${node.title}" },
                ) {
                    MailIcon(if (expanded) "down" else "next", Modifier.size(16.dp), colors.onSurfaceVariant)
                }
            } else {
                Box(Modifier.size(12.dp))
            }
        }
        if (!isLast) HorizontalDivider(Modifier.padding(start = 52.dp), color = colors.outline.copy(alpha = 0.3f))
    }
}

@Composable
internal fun SwipeRowContent(row: MailRow, model: MailModel, colors: ColorScheme, context: Context) {
    MessageRowContent(model, row, colors, context)()
}

/**
 * Long press and the selection circle: turns selection mode on when it is off, then toggles the row.
 */
internal class ToggleSelectionAction(
    private val model: MailModel,
    private val row: MailRow,
) : () -> Unit {
    override fun invoke() {
        if (!model.selecting) model.selectMode(true)
        SelectAction(model, row)()
    }
}

internal fun mailActivity(state: State<MailActivity>): MailActivity = state.value
