/*
 * Draws a circle in the primary color, using drawCircle's default center and half the shorter side
 * of the area as its radius.
 */
package io.github.quatetix.mail

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.drawscope.DrawScope

@JvmInline
internal value class PrimaryCircleDraw(private val colors: ColorScheme) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        drawScope.drawCircle(
            color = colors.primary,
        )
    }
}
