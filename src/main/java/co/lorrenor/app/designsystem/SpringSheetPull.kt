package co.lorrenor.app.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring

internal suspend fun springSheetPull(pull: Animatable<Float, *>) {
  // A damping ratio below 1 lets the offset briefly overshoot zero before settling.
  pull.animateTo(0f, spring(dampingRatio = 0.8f, stiffness = 500f))
}
