package co.lorrenor.app.feature.direct

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Animate the row back to rest after a swipe. */
private suspend fun animateSwipeBack(offset: Animatable<Float, AnimationVector1D>) {
    // Suspends about 220 ms. A later animateTo or snapTo on the same Animatable cancels it.
    offset.animateTo(0f, tween(220))
}
