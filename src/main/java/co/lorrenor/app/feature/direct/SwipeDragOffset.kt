/*
 * Moves a swipe offset with the finger without animation, clamping the total to ±clampPx.
 */
package co.lorrenor.app.feature.direct

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.ranges.coerceIn

/** Live drag: follow the finger 1:1, clamped to ±clampPx. */
private suspend fun dragSwipeOffset(
    offset: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    clampPx: Float,
) {
    // With value 90, drag 20 and clamp 100, the result is 100, not 110.
    val next = (offset.value + dragAmount).coerceIn(-clampPx, clampPx)
    offset.snapTo(next)
}
