package io.github.quatetix.mail

import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * Shows an inline picture of the body editor over its U+FFFC character. The filename is kept as
 * the span's source.
 */
class MailPictureSpan(drawable: Drawable, val filename: String) : ImageSpan(drawable, filename)
