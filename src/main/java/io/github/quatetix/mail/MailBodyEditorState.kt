/*
 * Keeps a rich mail draft, held as a JSONObject with body, body_styles, body_images and
 * attachments, in step with a native editable text view. Typed edits are caught by a TextWatcher,
 * turned into a new document by richBodyEdit, and the view is then rebuilt by render, which strips
 * and reapplies every format and picture span. The Compose state fields selection, typing and
 * epoch let readers of styles recompute after changes. While render writes to the view, the
 * binding flag makes the watcher and the selection callback ignore those writes; attach must run
 * before typed edits are tracked, and bind pushes in a new draft and colors.
 */
package io.github.quatetix.mail

import android.graphics.drawable.BitmapDrawable
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextRange
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MailBodyEditorState internal constructor(initial: JSONObject) {
    /**
     * The initial caret is 0 when the signature starts at offset 0 or the draft replies to a
     * message; otherwise it sits at the end of body, in UTF-16 units, so a body of "Hi" gives 2.
     */
    var selection by mutableStateOf(TextRange(
        if (initial.optJSONObject("signature")?.optInt("start") == 0 ||
            initial.optString("in_reply_to").isNotEmpty()
        ) 0 else initial.optString("body").length
    ))
        private set
    /**
     * Styles queued for the next typed text while the selection is collapsed; null means they come
     * from the document, and any caret move resets it to null.
     */
    private var typing by mutableStateOf<List<Any>?>(null)
    /**
     * Bumped after each document change so that the styles getter, which reads it, is recomputed.
     */
    private var epoch by mutableIntStateOf(0)
    private var document = initial
    private var view: MailNativeBody? = null
    private var binding = false
    /**
     * True from beforeTextChanged until afterTextChanged finishes, so selection callbacks fired
     * mid-edit do not overwrite selection or clear typing.
     */
    private var editing = false
    var enabled: Boolean = true
    var onEdit: (JSONObject) -> Unit = {}
    var onFailure: (String) -> Unit = {}
    private val pictures = mutableMapOf<String, BitmapDrawable>()

    val styles: List<Any>
        // Reading epoch makes observers recompute after document edits.
        get() { epoch; return (if (selection.collapsed) typing else null) ?: selectedBodyStyles(document, selection) }
    fun active(family: String) = styles.firstOrNull { styleFamily(it) == family }
    /**
     * A family that is active is cleared with a null style; otherwise the family name itself is
     * applied as the style.
     */
    fun toggle(family: String) {
        format(family, if (active(family) != null) null else family)
    }
    fun format(family: String, style: Any?) {
        if (!enabled) return
        // A caret only queues styles in typing and leaves the document and onEdit untouched; a
        // range rewrites the document at once.
        if (selection.collapsed) {
            // Entries of the same family are dropped before the new style is appended, so a null
            // style simply removes that family.
            typing = styles.filterNot { styleFamily(it) == family } + listOfNotNull(style)
        } else {
            document = formattedBodySelection(document, selection, family, style)
            render()
            epoch++
            onEdit(document)
        }
        view?.requestFocus()
    }

    /**
     * When nothing is queued and the selection carries no styles, new text gets sans_serif at size
     * 14.
     */
    private fun inherited(): List<Any> = typing
        ?: selectedBodyStyles(document, selection).ifEmpty {
            listOf(JSONObject().put("font_family", "sans_serif"), JSONObject().put("font_size", 14))
        }

    fun bind(native: MailNativeBody, draft: JSONObject, editable: Boolean, text: Color, link: Color) {
        // Must be computed before foreground and accent are overwritten below.
        val colorsChanged = foreground != text.toArgb() || accent != link.toArgb()
        this.view = native
        enabled = editable
        foreground = text.toArgb()
        accent = link.toArgb()
        // Compares body text, the serialized style array and the offset:content_id list of
        // pictures; any difference drops the queued typing styles.
        val externallyChanged = document.optString("body") != draft.optString("body") ||
            document.optJSONArray("body_styles")?.toString() != draft.optJSONArray("body_styles")?.toString() ||
            imagePositions(document) != imagePositions(draft)
        document = draft
        if (externallyChanged) {
            typing = null
            epoch++
        }
        native.isEnabled = editable
        native.setTextColor(foreground)
        native.setHighlightColor(Color(link.red, link.green, link.blue, .28f).toArgb())
        // mutate lets the tint apply to this view's cursor without altering a drawable shared with
        // other views.
        native.textCursorDrawable?.mutate()?.let {
            it.setTint(accent)
            native.textCursorDrawable = it
        }
        native.setHintTextColor(Color(text.red, text.green, text.blue, .55f).toArgb())
        // When nothing changed and the view already shows this body, render is skipped so the
        // spans and caret are left alone.
        if (!externallyChanged && !colorsChanged && native.text.toString() == draft.optString("body")) return
        render()
    }

    fun layoutChanged() = render()

    /**
     * Builds a string such as "3:a, 9:b"; an entry without an image object throws JSONException.
     */
    private fun imagePositions(draft: JSONObject) = draft.optJSONArray("body_images")?.objects()
        .orEmpty()
        .joinToString { "${it.getInt("offset")}:${it.getJSONObject("image").optString("content_id")}" }

    fun attach(native: MailNativeBody) {
        view = native
        native.changedSelection = { start, end ->
            if (!binding && !editing && start >= 0 && end >= 0) {
                TextRange(start, end).takeIf { it != selection }?.let { selection = it; typing = null }
            }
        }
        // Shared between the watcher callbacks: beforeTextChanged records the change and
        // afterTextChanged consumes it.
        var start = 0
        var removed = 0
        var inserted = 0
        var before: JSONObject? = null
        var inheritedStyles: List<Any> = emptyList()
        native.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, off: Int, n: Int, after: Int) {
                if (binding) return
                editing = true; start = off; removed = n; inserted = after
                // The prior document and inherited styles are captured before the text changes,
                // while the selection still reflects where typing began.
                before = document; inheritedStyles = inherited()
            }
            override fun onTextChanged(s: CharSequence?, off: Int, n: Int, after: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (binding) return
                try {
                    // Without a captured snapshot the method returns, and the finally block still
                    // clears editing.
                    document = richBodyEdit(
                        before ?: return, s.toString(), start, removed, inserted, inheritedStyles
                    )
                    selection = TextRange(
                        native.selectionStart.coerceAtLeast(0),
                        native.selectionEnd.coerceAtLeast(0)
                    )
                    render()
                    epoch++
                    onEdit(document)
                } catch (e: Exception) {
                    // Restoring the snapshot and rendering also puts the old text back into the
                    // view.
                    before?.let { document = it; render() }
                    onFailure(e.message ?: "This edit could not be applied")
                } finally { editing = false; before = null }
            }
        })
    }

    private fun render() {
        val native = view ?: return
        binding = true
        try {
            val value = document.optString("body")
            if (native.text.toString() != value) {
                // Text is only reset when it differs, and the caret is clamped to the new length.
                native.setText(value)
                native.setSelection(
                    selection.min.coerceIn(0, value.length), selection.max.coerceIn(0, value.length)
                )
            }
            val editable = native.text ?: return
            // Every span is rebuilt from the document, so spans the view created by itself never
            // survive a render.
            editable.getSpans(0, editable.length, MailFormatSpan::class.java).forEach(editable::removeSpan)
            editable.getSpans(0, editable.length, MailPictureSpan::class.java).forEach(editable::removeSpan)
            document.optJSONArray("body_styles")?.objects()?.forEach {
                runCatching {
                    // Stored offsets count code points; in "a😀b" a start of 2 maps to index 3. An
                    // out-of-range offset throws, and runCatching skips just that entry.
                    val start = value.offsetByCodePoints(0, it.getInt("start"))
                    val end = value.offsetByCodePoints(0, it.getInt("end"))
                    if (end > start) editable.setSpan(
                        MailFormatSpan(
                            it.get("style"), native.resources.displayMetrics, accent
                        ),
                        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            val live = mutableSetOf<String>()
            document.optJSONArray("body_images")?.objects()?.forEach {
                runCatching {
                    val image = it.getJSONObject("image")
                    val cid = image.getString("content_id")
                    live.add(cid)
                    // Decoded drawables are cached by content_id. retainAll below drops those no
                    // longer in the body.
                    val drawable = pictures.getOrPut(cid) {
                        val bytes = Base64.decode(image.getString("bytes"), Base64.DEFAULT)
                        BitmapDrawable(
                            native.resources, decodedMailPicture(bytes, 1024)
                        )
                    }
                    // Before layout the width is 0 or less, so 320 dp is used as the cap.
                    val maximum = (native.width - native.paddingLeft - native.paddingRight)
                        .takeIf { it > 0 } ?: (320 * native.resources.displayMetrics.density).toInt()
                    val width = minOf(
                        maximum,
                        (drawable.bitmap.width * native.resources.displayMetrics.density).toInt()
                    )
                    // Keeps the aspect ratio: a 200x100 bitmap at density 2 with a 300 px cap
                    // gives width 300 and height 150. Long math avoids overflow.
                    val height = (drawable.bitmap.height.toLong() * width /
                        drawable.bitmap.width).toInt().coerceAtLeast(1)
                    drawable.setBounds(0, 0, width, height)
                    val codePoint = value.offsetByCodePoints(0, it.getInt("offset"))
                    // The span is only placed when the character at that offset is the object
                    // replacement placeholder.
                    if (codePoint < value.length && value[codePoint] == '\uFFFC') {
                        editable.setSpan(MailPictureSpan(
                            drawable, image.getString("filename")
                        ), codePoint, codePoint + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            // Drops cached drawables whose content_id no longer appears in body_images.
            pictures.keys.retainAll(live)
        } finally {
            binding = false
        }
    }

    @Throws(JSONException::class)
    fun insertPicture(image: JSONObject, at: TextRange = selection) {
        if (!enabled) return
        val value = document.optString("body")
        val start = value.offsetByCodePoints(0, codePointOffset(value, at.min))
        val end = value.offsetByCodePoints(0, codePointOffset(value, at.max))
        // Inserts a newline, the placeholder and a newline, which is why three inserted characters
        // are passed on.
        val replacement = value.replaceRange(start, end, "\n\uFFFC\n").toString()
        val updated = richBodyEdit(
            document, replacement, start, end - start, 3, inherited()
        )
        // Fail before mutating the live document when the draft image or attachment
        // limits would otherwise be exceeded.
        require(
            updated.getJSONArray("body_images").length() +
                updated.getJSONArray("attachments").length() < 127
        ) { "This message has too many pictures and attachments" }
        // The picture is anchored one code point after start, on the placeholder that follows the
        // leading newline.
        updated.getJSONArray("body_images").put(JSONObject()
            .put("offset", codePointOffset(value, start) + 1)
            .put("image", image))
        // Sizes are measured on the decoded bytes, not on the Base64 text.
        val imageBytes = updated.getJSONArray("body_images").objects().sumOf {
            Base64.decode(it.getJSONObject("image").getString("bytes"), Base64.DEFAULT).size.toLong()
        }
        val attachmentBytes = updated.getJSONArray("attachments").objects().sumOf {
            Base64.decode(it.getString("bytes"), Base64.DEFAULT).size.toLong()
        }
        // The limit is 15728640 bytes, inclusive; a failing require throws
        // IllegalArgumentException before the document is replaced.
        require(imageBytes + attachmentBytes <= 15 * 1024 * 1024L) {
            "Combined pictures and attachments must be smaller than 15 MB"
        }
        document = updated
        // The caret lands just after the trailing newline of the insertion.
        selection = TextRange(start + 3)
        render(); epoch++; onEdit(document); view?.requestFocus()
    }

    @Throws(JSONException::class)
    fun removePicture(cid: String) {
        if (!enabled) return
        val item = document.optJSONArray("body_images")?.objects()
            ?.firstOrNull { it.getJSONObject("image").optString("content_id") == cid } ?: return
        val value = document.optString("body")
        val start = value.offsetByCodePoints(0, item.getInt("offset"))
        // Deleting the placeholder from the view goes through the TextWatcher, which updates the
        // document and calls onEdit; without a view nothing happens.
        view?.text?.delete(start, start + 1)
    }

    fun detach() {
        view?.changedSelection = null
        view = null
        // The picture cache is emptied, so a later render decodes pictures again.
        pictures.clear()
    }

    private var foreground = android.graphics.Color.BLACK
    private var accent = android.graphics.Color.BLUE

    companion object {
        /**
         * Saves the selection ends and the queued styles as a JSON string, with an empty string
         * standing for null; restore clamps the selection to the draft's body length.
         */
        fun saver(draft: JSONObject): Saver<MailBodyEditorState, Any> = listSaver(
            save = {
                listOf(
                    it.selection.start, it.selection.end,
                    it.typing?.let { styles -> JSONArray(styles).toString() }.orEmpty()
                )
            },
            restore = { values ->
                MailBodyEditorState(draft).apply {
                    val length = draft.optString("body").length
                    selection = TextRange(
                        (values[0] as Int).coerceIn(0, length),
                        (values[1] as Int).coerceIn(0, length)
                    )
                    (values[2] as String).takeIf { it.isNotEmpty() }?.let { json ->
                        JSONArray(json).let { array ->
                            typing = List(array.length()) { array.get(it) }
                        }
                    }
                }
            }
        )
    }
}
