/*
 * Turns an HTML signature into plain text plus a JSON list of style ranges counted in code points,
 * and renders such text and ranges as a Compose AnnotatedString. It also carries a draft's ranges
 * across an edit of its body. signatureFromHtml writes the "start", "end" and "style" entries that
 * formattedMailText reads, so both must use the same style names and the same code-point offsets.
 * editedMailBody finds the changed part of the body from the longest common prefix and suffix.
 */
package io.github.quatetix.mail

import android.graphics.Color as AndroidColor
import android.graphics.Typeface
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

import org.json.JSONArray
import org.json.JSONObject

internal fun signatureFromHtml(source: String): Pair<String, JSONArray> {
    // The limit counts UTF-8 bytes, not characters. A larger source makes require throw
    // IllegalArgumentException before any parsing.
    require(source.toByteArray(Charsets.UTF_8).size <= 64 * 1024) {
        "HTML signatures must be smaller than 64 KiB"
    }
    val parsed = SpannableStringBuilder(Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT))
    // Image spans are deleted from last to first, so each deletion leaves the start positions of
    // the earlier spans unchanged.
    for (image in parsed.getSpans(0, parsed.length, ImageSpan::class.java).sortedWith(
        compareByDescending<ImageSpan> { parsed.getSpanStart(it) },
    )) parsed.delete(parsed.getSpanStart(image), parsed.getSpanEnd(image))
    // Trailing newlines are cut from the text, but spans still hold builder positions, so range
    // clamps them to the trimmed length.
    val text = parsed.toString().trimEnd('\n')
    // Clamps a span to 0..text.length and returns null when nothing is left. Examples are a span
    // lying only in the cut newlines, or the -1 positions of a span that is no longer attached.
    fun range(span: Any): Pair<Int, Int>? {
        val start = parsed.getSpanStart(span).coerceAtLeast(0).coerceAtMost(text.length)
        val end = parsed.getSpanEnd(span).coerceAtLeast(start).coerceAtMost(text.length)
        return start.takeIf { end > it }?.let { it to end }
    }
    val styles = JSONArray()
    fun add(span: Any, style: Any) {
        val bounds = range(span) ?: return
        // Builder positions are UTF-16 indices, while the JSON stores code-point counts, so a
        // surrogate pair before the span counts as one.
        styles.put(
            JSONObject()
                .put("start", text.codePointCount(0, bounds.first))
                .put("end", text.codePointCount(0, bounds.second))
                .put("style", style),
        )
    }
    for (span in parsed.getSpans(0, parsed.length, Any::class.java)) when (span) {
        is StyleSpan -> {
            // A BOLD_ITALIC span passes both tests and gives two entries with the same range.
            if (span.style and Typeface.BOLD != 0) add(span, "bold")
            if (span.style and Typeface.ITALIC != 0) add(span, "italic")
        }
        is UnderlineSpan -> add(span, "underline")
        is StrikethroughSpan -> add(span, "strike")
        is URLSpan -> add(span, JSONObject().put("link", span.url))
        is RelativeSizeSpan -> when {
            // Example: a factor of 1.5 gives "heading", 1.2 gives "subheading", and 1.0 or less
            // gives no entry.
            span.sizeChange >= 1.4f -> add(span, "heading")
            span.sizeChange > 1f -> add(span, "subheading")
        }
        is TypefaceSpan -> if (span.family == "monospace") add(span, "code")
    }
    return text to styles
}
internal fun formattedMailText(text: String, styles: JSONArray?, accent: Color): AnnotatedString =
    buildAnnotatedString {
        append(text)
        for (style in styles?.objects().orEmpty()) {
            // "heading" and "subheading" render only as bold; no size change is applied.
            val itemStyle: SpanStyle = when (val value = style.opt("style")) {
                "bold", "heading", "subheading" -> SpanStyle(fontWeight = FontWeight.Bold)
                "italic" -> SpanStyle(fontStyle = FontStyle.Italic)
                "underline" -> SpanStyle(textDecoration = TextDecoration.Underline)
                "strike" -> SpanStyle(textDecoration = TextDecoration.LineThrough)
                "code" -> SpanStyle(fontFamily = FontFamily.Monospace)
                is JSONObject -> when {
                    // Only the first matching key is used, so an object with both "link" and
                    // "color" is drawn as a link in the accent colour.
                    value.has("link") -> SpanStyle(color = accent, textDecoration = TextDecoration.Underline)
                    value.has("color") -> runCatching {
                        SpanStyle(color = Color(AndroidColor.parseColor(value.getString("color"))))
                    }.getOrNull() ?: continue
                    // The size is clamped to 8..72 and then scaled by 4/3, so 12 becomes 16.sp and
                    // 100 becomes 96.sp.
                    value.has("font_size") -> SpanStyle(
                        fontSize = (value.getInt("font_size").coerceIn(8, 72) * 4f / 3f).sp,
                    )
                    value.has("font_family") -> SpanStyle(
                        fontFamily = when (value.getString("font_family")) {
                            "serif" -> FontFamily.Serif
                            "monospace" -> FontFamily.Monospace
                            else -> FontFamily.SansSerif
                        },
                    )
                    else -> continue
                }
                else -> continue
            }
            // A missing key, a negative offset or one past the text's end throws. runCatching then
            // skips only that entry.
            runCatching {
                val start = text.offsetByCodePoints(0, style.getInt("start"))
                val end = text.offsetByCodePoints(0, style.getInt("end"))
                if (end > start) addStyle(itemStyle, start, end)
            }
        }
    }
// Moves the draft's style ranges, image offsets and signature across an edit of its body.
internal fun editedMailBody(draft: JSONObject, body: String): JSONObject {
    // Both bodies are compared as code-point arrays, to match the offsets used by the entries.
    val old = draft.optString("body").codePoints().toArray()
    val new = body.codePoints().toArray()
    var start = 0
    while (start < old.size && start < new.size && old[start] == new[start]) start++
    var suffix = 0
    // The cap keeps prefix and suffix from overlapping in either body.
    while (suffix < old.size - start && suffix < new.size - start &&
        old[old.size - 1 - suffix] == new[new.size - 1 - suffix]
    ) suffix++
    val oldEnd = old.size - suffix
    val newEnd = new.size - suffix
    // Example: "hello world" edited to "hello brave world" gives start 6, suffix 5, oldEnd 6,
    // newEnd 12 and shift 6.
    val shift = newEnd - start - (oldEnd - start)
    // Maps a range end. An end inside the replaced part snaps back to start, so a style does not
    // stretch over inserted text.
    fun left(offset: Int) = when {
        offset <= start -> offset
        offset >= oldEnd -> offset + shift
        else -> start
    }
    // Maps a range start. A start at or inside the replaced part moves to newEnd, so text inserted
    // at a style's start stays unstyled.
    fun right(offset: Int) = when {
        offset < start -> offset
        offset >= oldEnd -> offset + shift
        else -> start + newEnd - start
    }
    return draft.copy().put("body", body).put(
        "body_styles",
        JSONArray().apply {
            for (style in draft.optJSONArray("body_styles")?.objects().orEmpty()) {
                // In the example above, a style on "world" at 6..11 becomes 12..17. A style lying
                // wholly inside the replaced text collapses and is dropped.
                val styleStart = right(style.getInt("start"))
                val styleEnd = left(style.getInt("end"))
                if (styleEnd > styleStart) put(style.copy().put("start", styleStart).put("end", styleEnd))
            }
        },
    ).put(
        "body_images",
        JSONArray().apply {
            for (image in draft.optJSONArray("body_images")?.objects().orEmpty()) {
                val offset = image.getInt("offset")
                // An image inside the replaced part is dropped. Images at or after oldEnd move by
                // shift.
                if (offset !in start until oldEnd) put(image.copy().put("offset", right(offset)))
            }
        },
    ).apply {
        val signature = draft.optJSONObject("signature")
        if (signature == null) return@apply
        // Keep a range only if it still labels the same text.
        val sigStart = right(signature.getInt("start"))
        val sigEnd = left(signature.getInt("end"))
        // If the mapped offsets fall outside the new body, offsetByCodePoints throws and
        // signatureText is null, which also removes the signature.
        val signatureText = runCatching {
            body.substring(
                body.offsetByCodePoints(0, sigStart),
                body.offsetByCodePoints(0, sigEnd),
            )
        }.getOrNull()
        if (sigEnd > sigStart && signatureText == signature.getString("text")) {
            put("signature", signature.copy().put("start", sigStart).put("end", sigEnd))
        } else remove("signature")
    }
}
