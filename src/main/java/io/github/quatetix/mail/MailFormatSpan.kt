/*
 * Restyles a TextPaint from one style value, a keyword string or a JSONObject, in the same way
 * whether text is being measured or drawn. Both span hooks route into apply, which dispatches on
 * the style. Typeface changes go through face, which keeps any bold or italic already set on the
 * paint.
 */
package io.github.quatetix.mail

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import org.json.JSONObject

class MailFormatSpan(
    val style: Any,
    private val metrics: DisplayMetrics,
    private val accent: Int,
) : MetricAffectingSpan() {
    /**
     * Both hooks make identical changes so that the size and typeface used for measuring match
     * what is drawn.
     */
    override fun updateMeasureState(paint: TextPaint) = apply(paint)
    override fun updateDrawState(paint: TextPaint) = apply(paint)

    // Bold and italic are added to whatever the current typeface already has.
    private fun face(
        paint: TextPaint,
        family: String? = null,
        bold: Boolean = false,
        italic: Boolean = false,
    ) {
        val isBold = bold || paint.typeface?.isBold == true
        val isItalic = italic || paint.typeface?.isItalic == true
        // Naming a family replaces the base with that family's normal face, so earlier weight or
        // slant survives only through isBold and isItalic captured above.
        val base = if (family == null) paint.typeface else Typeface.create(family, Typeface.NORMAL)
        paint.typeface = Typeface.create(
            base,
            when {
                isBold && isItalic -> Typeface.BOLD_ITALIC
                isBold -> Typeface.BOLD
                isItalic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            },
        )
    }

    private fun apply(paint: TextPaint) {
        when (style) {
            "bold" -> face(paint, bold = true)
            "italic" -> face(paint, italic = true)
            "underline" -> paint.isUnderlineText = true
            "strike" -> paint.isStrikeThruText = true
            "code" -> face(paint, "monospace")
            "heading", "subheading" -> {
                // Multiplies the current size, so 16px becomes 25.6px for a heading or 20px for a
                // subheading.
                paint.textSize *= if (style == "heading") 1.6f else 1.25f
                face(paint, bold = true)
            }
            is JSONObject -> {
                // Keys are checked in this order and only the first one present applies, so an
                // object with both font_size and color sets only the size.
                when {
                    style.has("font_family") -> face(
                        paint,
                        when (style.getString("font_family")) {
                            "serif" -> "serif"
                            "monospace" -> "monospace"
                            else -> "sans-serif"
                        },
                    )
                    // Size is clamped to 8..72 and scaled by 4/3 before conversion from sp.
                    style.has("font_size") -> paint.textSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        style.getInt("font_size").coerceIn(8, 72) * 4f / 3f,
                        metrics,
                    )
                    // An unparseable color string throws inside runCatching and is swallowed,
                    // leaving the paint color unchanged.
                    style.has("color") -> kotlin.runCatching {
                        paint.color = Color.parseColor(style.getString("color"))
                    }
                    style.has("link") -> {
                        paint.color = accent
                        paint.isUnderlineText = true
                    }
                }
            }
            else -> Unit
        }
    }
}
