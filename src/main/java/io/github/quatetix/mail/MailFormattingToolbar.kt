/*
 * Builds a two-row formatting toolbar for a mail body editor, plus a reusable dropdown button and
 * a private text-color dialog. The toolbar reads the formatting at the cursor through
 * state.active(key) and maps the returned JSONObject attributes to button labels. It writes
 * changes back through state.format(key, payload) for font, size and color, and through
 * state.toggle(key) for bold, italic and underline. The color dialog is shown only while a local
 * flag is set, and it hands back either an uppercase hex string or null.
 */
package io.github.quatetix.mail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Draws a full-width outlined button showing the current value and opens a dropdown of choices
 * when tapped. The caller gets back only the index into choices. Each item's test tag comes from
 * choiceTags at that index, or falls back to "$tag-choice-$index" when the list is null or too
 * short; for example, tag "compose-font" at index 2 gives "compose-font-choice-2".
 */
@Composable
fun ComposeChoice(
    label: String,
    value: String,
    tag: String,
    choices: List<String>,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    choiceTags: List<String>? = null,
    onChoice: (Int) -> Unit,
) {
    // Menu visibility is held per call site and survives recomposition, but it is not saved across
    // configuration changes.
    val open = remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(
            { open.value = true },
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .testTag(tag)
                .semantics { contentDescription = "$label: $value" },
            enabled,
            RoundedCornerShape(14.dp),
            contentPadding = PaddingValues(horizontal = 12.dp),
        ) {
            // Weight 1f lets the label take the remaining width, which pushes the chevron to the
            // trailing edge; ellipsis keeps a long value on one line.
            Text(value, Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(Modifier.width(4.dp))
            MailIcon("down", Modifier.size(16.dp), LocalContentColor.current)
        }
        // Dismissing the menu by tapping outside only closes it, so onChoice is not called.
        DropdownMenu(open.value, { open.value = false }) {
            choices.forEachIndexed { index, choice ->
                DropdownMenuItem(
                    { Text(choice) },
                    {
                        // The menu is closed before the index is reported, so a caller that
                        // recomposes or navigates does not leave it open.
                        open.value = false
                        onChoice(index)
                    },
                    Modifier.testTag(choiceTags?.getOrNull(index) ?: "$tag-choice-$index"),
                )
            }
        }
    }
}

/**
 * The editable flag enables or disables every toolbar control. pictureBusy only adds a small
 * spinner after the attachment button.
 */
@Composable
fun MailFormattingToolbar(
    state: MailBodyEditorState,
    editable: Boolean,
    pictureBusy: Boolean,
    onPicture: () -> Unit,
    onAttachment: () -> Unit,
) {
    val colorDialog = remember { mutableStateOf(false) }
    // fontLabels and fontValues are parallel lists: the dropdown index picks fontValues[index], so
    // both must keep the same order and length.
    val fontLabels = listOf("Sans serif", "Serif", "Monospace")
    val fontValues = listOf("sans_serif", "serif", "monospace")
    val fontAttributes = state.active("font_family") as? JSONObject
    // The Elvis fallback applies only when no font_family object is active. If the object exists
    // but lacks the key, optString yields "" and the label falls to "Sans". When no font is set
    // but code is active, the label shows "Mono".
    val font =
        fontAttributes?.optString("font_family") ?: if (state.active("code") != null) {
            "monospace"
        } else {
            "sans_serif"
        }
    // The chosen index maps straight into this list; index 7 gives 24, which is sent as
    // {"font_size":24}. With no active size, the label reads "14 pt".
    val sizes = listOf(8, 10, 12, 14, 16, 18, 20, 24, 28, 32, 36, 48, 72)
    val fontSize = (state.active("font_size") as? JSONObject)?.optInt("font_size") ?: 14
    val colorAttributes = state.active("color") as? JSONObject
    val colorText = colorAttributes?.optString("color")
    val surfaceColor = MaterialTheme.colorScheme.surface
    Surface(color = surfaceColor, tonalElevation = 1.dp) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button label uses short names ("Sans", "Mono"), while the menu lists the
                // longer fontLabels. Picking index 1 sends {"font_family":"serif"}. The weights
                // 1.15, 0.9 and 1.0 split the row width across the three controls.
                ComposeChoice(
                    "Font",
                    when (font) { "serif" -> "Serif"; "monospace" -> "Mono"; else -> "Sans" },
                    "compose-font",
                    fontLabels,
                    editable,
                    Modifier.weight(1.15f),
                ) { index ->
                    state.format("font_family", JSONObject().put("font_family", fontValues[index]))
                }
                ComposeChoice(
                    "Font size",
                    "$fontSize pt",
                    "compose-font-size",
                    sizes.map { "$it pt" },
                    editable,
                    Modifier.weight(0.9f),
                ) { index ->
                    state.format("font_size", JSONObject().put("font_size", sizes[index]))
                }
                // Opens the color dialog instead of a dropdown; the swatch previews the color
                // active at the cursor.
                OutlinedButton(
                    { colorDialog.value = true },
                    Modifier
                        .weight(1.0f)
                        .heightIn(min = 44.dp)
                        .testTag("compose-color"),
                    editable,
                    RoundedCornerShape(14.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp),
                ) {
                    // Unparsable color strings fall back to the theme's text color.
                    val colorValue = colorText?.let {
                        // parseColor accepts forms such as "#RRGGBB" and throws on anything else;
                        // runCatching turns that into null.
                        runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull()
                    } ?: MaterialTheme.colorScheme.onSurface
                    Canvas(Modifier.size(12.dp)) { drawCircle(colorValue) }
                    Spacer(Modifier.width(6.dp))
                    Text("Color", maxLines = 1)
                }
            }
            // Horizontal scrolling keeps each button at 48dp on narrow screens instead of
            // squeezing them.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each key serves as the query for active and toggle, as the test tag suffix
                // ("compose-bold"), and, with its first letter capitalized, as the accessibility
                // description ("Bold").
                listOf("bold" to "B", "italic" to "I", "underline" to "U").forEach { (key, label) ->
                    val active = state.active(key) != null
                    FilledTonalIconToggleButton(
                        checked = active,
                        onCheckedChange = { state.toggle(key) },
                        modifier = Modifier
                            .size(48.dp)
                            .testTag("compose-$key")
                            .semantics { contentDescription = key.replaceFirstChar { it.uppercase() } },
                        enabled = editable,
                    ) {
                        // Each letter is styled to preview its own effect, so only "B" is bold,
                        // only "I" is italic and only "U" is underlined.
                        Text(
                            label,
                            fontWeight = if (key == "bold") FontWeight.Bold else FontWeight.Normal,
                            fontStyle = if (key == "italic") FontStyle.Italic else FontStyle.Normal,
                            textDecoration = if (key == "underline") TextDecoration.Underline else null,
                        )
                    }
                }
                // The picture and attachment callbacks are passed straight through, so the caller
                // decides what inserting a picture or attachment does.
                CircleAction("picture", "Insert picture", onPicture, editable, Modifier.testTag("compose-picture"))
                CircleAction("attachment", "Add attachment", onAttachment, editable, Modifier.testTag("compose-attachment"))
                if (pictureBusy) {
                    CircularProgressIndicator(Modifier.padding(start = 8.dp).size(20.dp), strokeWidth = 2.dp)
                }
            }
        }
    }
    // The dialog sits outside the Surface and stays in composition only while the flag is true. A
    // null color from "Use default color" is passed to format unchanged.
    if (colorDialog.value) {
        MailTextColor(
            colorText,
            { colorDialog.value = false },
        ) { color ->
            state.format("color", color?.let { JSONObject().put("color", it) })
            // Clearing the flag after every choice closes the dialog; Cancel and outside taps
            // clear it without formatting.
            colorDialog.value = false
        }
    }
}

/**
 * Offers preset swatches, which apply immediately, a hex field confirmed by Apply, and a reset to
 * the default color.
 */
@Composable
private fun MailTextColor(current: String?, close: () -> Unit, choose: (String?) -> Unit) {
    // Because the dialog leaves composition when closed, reopening it starts again from the
    // current color, or from the blue preset when none is set.
    val hex = remember { mutableStateOf(current ?: "#1565C0") }
    // matches requires the whole string to fit, so "#1565c0" is valid, while "#ABC", "1565C0" and
    // "#1565C0 " are not.
    val valid = Regex("#[0-9a-fA-F]{6}").matches(hex.value)
    val presets = listOf(
        "Red" to "#D32F2F",
        "Orange" to "#E65100",
        "Green" to "#2E7D32",
        "Blue" to "#1565C0",
        "Purple" to "#7B1FA2",
        "Pink" to "#C2185B",
        "Black" to "#202124",
        "Gray" to "#757575",
        "White" to "#FFFFFF",
    )
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(onClick = { if (valid) choose(hex.value.uppercase()) }, Modifier.testTag("compose-color-apply"), enabled = valid) {
                Text("Apply")
            }
        },
        dismissButton = { TextButton(close) { Text("Cancel") } },
        title = { Text("Text color") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Apply to selected text, or to new typing at the cursor.")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Preset taps call choose directly without Apply; their values are already
                    // uppercase "#RRGGBB".
                    for ((name, value) in presets) {
                        IconButton(
                            { choose(value) },
                            Modifier
                                .size(48.dp)
                                .testTag("compose-color-$name")
                                .semantics { contentDescription = name },
                        ) {
                            Canvas(Modifier.size(30.dp)) {
                                drawCircle(Color(android.graphics.Color.parseColor(value)))
                                // The gray outline keeps the White swatch visible against a light
                                // dialog background.
                                drawCircle(Color.Gray, style = Stroke(width = 1.dp.toPx()))
                            }
                        }
                    }
                }
                OutlinedTextField(
                    hex.value,
                    { hex.value = it.take(7) },
                    Modifier
                        .fillMaxWidth()
                        .testTag("compose-color-hex"),
                    label = { Text("Hex color") },
                    placeholder = { Text("#RRGGBB") },
                    isError = !valid,
                    singleLine = true,
                )
                TextButton({ choose(null) }, Modifier.testTag("compose-color-default")) {
                    Text("Use default color")
                }
            }
        },
    )
}
