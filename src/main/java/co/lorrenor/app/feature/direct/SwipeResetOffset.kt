package co.lorrenor.app.feature.direct

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Animate the bubble's swipe offset back to 0.
internal suspend fun resetSwipeOffset(offset: Animatable<Float, AnimationVector1D>) = offset.animateTo(0f, tween(220))
