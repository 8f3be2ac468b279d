/*
 * Keeps a mail draft's rich-text styling, stored as JSON ranges over code-point offsets, in step
 * with its body text. Editor selections and edits arrive as UTF-16 indices, and codePointOffset
 * converts them before any range arithmetic. selectedBodyStyles reports which styles cover a
 * selection, formattedBodySelection sets or clears one style family over a selection, and
 * richBodyEdit moves styles, inline images and the signature span after a text change. Both
 * writers pass their ranges through stylesJson and set body_format to html.
 */
package io.github.quatetix.mail

import androidx.compose.ui.text.TextRange
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A JSON object style's family is its first key; any other style's family is its whole string
 * form.
 */
fun styleFamily(style: Any): String = when (style) {
    is JSONObject -> style.keys().asSequence().firstOrNull().orEmpty()
    else -> style.toString()
}

/**
 * Styles count as identical only when their string forms match, so JSON styles compare by
 * serialized content.
 */
fun styleIdentity(style: Any): String = style.toString()

/**
 * Counts the code points before a clamped UTF-16 index. For "a😀b", index 2 falls inside the
 * emoji's surrogate pair, so it steps back to 1 and the result is 1.
 */
fun codePointOffset(text: String, utf16: Int): Int {
    val boundary = utf16.coerceIn(0, text.length)
    // Never count half of a surrogate pair.
    val safe = if (boundary in 1 until text.length &&
        text[boundary].isLowSurrogate() &&
        text[boundary - 1].isHighSurrogate()
    ) {
        boundary - 1
    } else {
        boundary
    }
    return text.codePointCount(0, safe)
}

/**
 * Drops empty or inverted ranges, merges ranges of identical style that overlap or touch, caps the
 * count and sorts the result. For example, bold 0–3 and bold 3–5 become bold 0–5, while bold 0–3
 * and italic 2–4 stay separate.
 */
@Throws(JSONException::class)
private fun stylesJson(ranges: List<JSONObject>): JSONArray {
    val valid = ranges.filter { it.getInt("end") > it.getInt("start") }
    val merged = valid.groupBy { styleIdentity(it["style"]) }.values.flatMap { group ->
        val result = mutableListOf<JSONObject>()
        for (range in group.sortedBy { it.getInt("start") }) {
            val last = result.lastOrNull()
            // The test uses >=, so a range starting exactly where the previous one ends is merged
            // too.
            if (last != null &&
                styleIdentity(last["style"]) == styleIdentity(range["style"]) &&
                last.getInt("end") >= range.getInt("start")
            ) {
                last.put("end", maxOf(last.getInt("end"), range.getInt("end")))
            } else {
                result.add(range.copy())
            }
        }
        result
    }
    // require throws IllegalArgumentException when more than 4096 ranges remain, so neither writer
    // returns a draft in that case.
    require(merged.size <= 4096) { "This message has too much formatting" }
    // Ordering by start, end and then style identity yields the same array for the same set of
    // ranges.
    return JSONArray().also { array ->
        merged.sortedWith(
            compareBy<JSONObject> { it.getInt("start") }
                .thenBy { it.getInt("end") }
                .thenBy { styleIdentity(it["style"]) }
        ).forEach(array::put)
    }
}

@Throws(JSONException::class)
private fun range(start: Int, end: Int, style: Any): JSONObject =
    JSONObject().put("start", start).put("end", end).put("style", style)

/**
 * A collapsed selection returns the styles covering the character just before the cursor, or the
 * first character when at offset 0. A real selection returns a style only when its ranges together
 * cover the whole selection with no gap.
 */
fun selectedBodyStyles(draft: JSONObject, selection: TextRange): List<Any> {
    val text = draft.optString("body")
    val start = codePointOffset(text, selection.min)
    val end = codePointOffset(text, selection.max)
    val ranges = draft.optJSONArray("body_styles")?.objects().orEmpty()
    if (start == end) {
        val cursor = (start - 1).coerceAtLeast(0)
        return ranges.filter { it.getInt("start") <= cursor && it.getInt("end") > cursor }
            .map { it["style"] }
            .distinctBy(::styleIdentity)
    }
    return ranges.groupBy { styleIdentity(it["style"]) }.mapNotNull { (_, styleRanges) ->
        var covered = start
        for (range in styleRanges.sortedBy { it.getInt("start") }) {
            if (range.getInt("start") <= covered) covered = maxOf(covered, range.getInt("end"))
        }
        styleRanges.first()["style"].takeIf { covered >= end }
    }
}

/**
 * Removes the given family inside the selection, keeps any parts that stick out on either side,
 * then adds style over the selection. A null style therefore only clears the family. An empty
 * selection returns the draft unchanged.
 */
fun formattedBodySelection(
    draft: JSONObject,
    selection: TextRange,
    family: String,
    style: Any?
): JSONObject {
    val body = draft.optString("body")
    val start = codePointOffset(body, selection.min)
    val end = codePointOffset(body, selection.max)
    if (start == end) return draft
    val ranges = mutableListOf<JSONObject>()
    for (range in draft.optJSONArray("body_styles")?.objects().orEmpty()) {
        val rangeStart = range.getInt("start")
        val rangeEnd = range.getInt("end")
        // Bold 0–10 with selection 3–6 is split into bold 0–3 and bold 6–10. Ranges of other
        // families pass through untouched.
        if (styleFamily(range["style"]) == family && rangeEnd > start && rangeStart < end) {
            if (rangeStart < start) ranges += range.copy().put("end", start)
            if (rangeEnd > end) ranges += range.copy().put("start", end)
        } else {
            ranges += range.copy()
        }
    }
    style?.let { ranges += range(start, end, it) }
    return draft.copy()
        .put("body_format", "html")
        .put("body_styles", stylesJson(ranges))
}

/**
 * Applies an edit given as a UTF-16 start, removed length and inserted length; body is already the
 * new text. Styles, images and the signature are then remapped into code-point offsets of the new
 * body.
 */
@Throws(JSONException::class)
fun richBodyEdit(
    draft: JSONObject,
    body: String,
    startUtf16: Int,
    removedUtf16: Int,
    insertedUtf16: Int,
    typing: List<Any>
): JSONObject {
    val oldBody = draft.optString("body")
    // A whole-body replacement is narrowed to the span that actually changed.
    if (oldBody.isNotEmpty() &&
        startUtf16 == 0 &&
        removedUtf16 == oldBody.length &&
        insertedUtf16 == body.length
    ) {
        // Measures the shared code-point prefix and suffix, bounding the suffix so it never
        // overlaps the prefix. For "hello" to "help!", the prefix is 3 and the suffix is 0, giving
        // start 3, removed 2 and inserted 2.
        val oldScalars = oldBody.codePoints().toArray()
        val newScalars = body.codePoints().toArray()
        var prefix = 0
        while (prefix < oldScalars.size && prefix < newScalars.size &&
            oldScalars[prefix] == newScalars[prefix]
        ) {
            prefix += 1
        }
        var suffix = 0
        while (suffix < oldScalars.size - prefix && suffix < newScalars.size - prefix &&
            oldScalars[oldScalars.lastIndex - suffix] ==
            newScalars[newScalars.lastIndex - suffix]
        ) {
            suffix += 1
        }
        val changedStart = oldBody.offsetByCodePoints(0, prefix)
        val changedRemoved = oldBody.offsetByCodePoints(0, oldScalars.size - suffix) - changedStart
        val changedInserted = body.offsetByCodePoints(0, newScalars.size - suffix) - changedStart
        // Recursion happens only when narrowing shrank the edit, so the recursive call cannot loop
        // forever.
        if (changedStart != 0 || changedRemoved != oldBody.length || changedInserted != body.length) {
            return richBodyEdit(
                draft,
                body,
                changedStart,
                changedRemoved,
                changedInserted,
                typing
            )
        }
    }
    val editStart = codePointOffset(oldBody, startUtf16)
    val editEnd = codePointOffset(oldBody, startUtf16 + removedUtf16)
    val insertedLength = body.codePointCount(
        startUtf16.coerceIn(0, body.length),
        (startUtf16 + insertedUtf16).coerceIn(0, body.length)
    )
    val delta = insertedLength - (editEnd - editStart)
    val ranges = mutableListOf<JSONObject>()
    for (range in draft.optJSONArray("body_styles")?.objects().orEmpty()) {
        val rangeStart = range.getInt("start")
        val rangeEnd = range.getInt("end")
        // A range that spans the edit yields a head ending at editStart and a tail shifted by
        // delta. For bold 0–10 with 4–6 replaced by one character, delta is -1, so the head is 0–4
        // and the tail is 5–9.
        if (rangeStart < editStart) ranges += range.copy().put("end", minOf(rangeEnd, editStart))
        if (rangeEnd > editEnd) {
            ranges += range.copy()
                .put("start", maxOf(rangeStart, editEnd) + delta)
                .put("end", rangeEnd + delta)
        }
    }
    if (insertedLength > 0) {
        // Only the first typing style of each family gets a range over the inserted text.
        typing.distinctBy(::styleFamily).forEach { style ->
            ranges += range(
                editStart,
                editStart + insertedLength,
                style
            )
        }
    }
    // leftEdge and rightEdge send positions inside the removed span to the start and end of the
    // inserted text. Text inserted exactly at the signature's start or end therefore stays outside
    // it, while an edit that overlaps or falls inside the signature changes its span or text, so
    // it is dropped.
    fun leftEdge(position: Int): Int = when {
        position <= editStart -> position
        position >= editEnd -> position + delta
        else -> editStart
    }
    fun rightEdge(position: Int): Int = when {
        position < editStart -> position
        position >= editEnd -> position + delta
        else -> editStart + insertedLength
    }
    val result = draft.copy()
        .put("body", body)
        .put("body_format", "html")
        .put("body_styles", stylesJson(ranges))
    val images = JSONArray()
    for (image in draft.optJSONArray("body_images")?.objects().orEmpty()) {
        val offset = image.getInt("offset")
        // Images inside the removed span are dropped. Images at or after editStart shift by delta,
        // so an image at a pure insertion point ends up after the new text.
        if (offset >= editStart && offset < editEnd) continue
        images.put(
            image.copy().put(
                "offset",
                if (offset >= editStart) offset + delta else offset
            )
        )
    }
    result.put("body_images", images)
    draft.optJSONObject("signature")?.let { signature ->
        val signatureStart = rightEdge(signature.getInt("start"))
        val signatureEnd = leftEdge(signature.getInt("end"))
        // Offsets past the body's end make the substring null, which fails the text comparison and
        // removes the signature.
        val expectedText = runCatching {
            body.substring(
                body.offsetByCodePoints(0, signatureStart),
                body.offsetByCodePoints(0, signatureEnd)
            )
        }.getOrNull()
        if (signatureEnd <= signatureStart || expectedText != signature.getString("text")) {
            result.remove("signature")
        } else {
            result.put(
                "signature",
                signature.copy()
                    .put("start", signatureStart)
                    .put("end", signatureEnd)
            )
        }
    }
    return result
}
