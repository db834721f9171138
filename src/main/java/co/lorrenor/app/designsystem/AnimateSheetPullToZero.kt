package co.lorrenor.app.designsystem

import androidx.compose.animation.core.Animatable

internal suspend fun animateSheetPullToZero(pull: Animatable<Float, *>) {
  // Uses the default animation spec, unlike springSheetPull's tuned spring.
  pull.animateTo(0f)
}
