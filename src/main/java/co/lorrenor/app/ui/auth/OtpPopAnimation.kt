package co.lorrenor.app.ui.auth

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// OTP cell pop when a digit is filled: scales up to 1.07f over 80ms, then settles
// back to 1.0f over 100ms, both with the shared easing. Does nothing when not filled.
suspend fun otpPopAnimation(filled: Boolean, pop: Animatable<Float, AnimationVector1D>) {
    // Returns without resetting pop, leaving its current scale.
    if (!filled) return
    // animateTo suspends until done, so the settle runs after the rise: 180ms total.
    pop.animateTo(1.07f, tween(80, easing = Afx.ease))
    pop.animateTo(1f, tween(100, easing = Afx.ease))
}
