/*
 * Classifies a drag as horizontal once it passes the touch slop, then judges whether its release
 * is a deliberate swipe. start must be called at touch down, since it resets the decision.
 */
package io.github.quatetix.mail

import kotlin.math.abs
import kotlin.math.max

internal class MailSwipeIntent(private val touchSlop: Float) {
    var horizontal = false
        private set
    private var startX = 0f
    private var startY = 0f
    private var decided = false

    fun start(x: Float, y: Float) {
        startX = x
        startY = y
        decided = false
        horizontal = false
    }

    fun move(x: Float, y: Float) {
        val dx = abs(x - startX)
        val dy = abs(y - startY)
        if (!decided && max(dx, dy) > touchSlop) {
            decided = true
            // This is decided once per gesture. For example, dx 30 and dy 15 is horizontal because
            // 30 exceeds 22.5.
            horizontal = dx > dy * 1.5f
        }
    }

    fun deliberateRelease(x: Float, y: Float, width: Float): Boolean {
        move(x, y)
        val dx = abs(x - startX)
        val dy = abs(y - startY)
        return horizontal && width > 0f && dx >= width * .5f && dx > dy * 1.5f
    }
}
