package co.lorrenor.app.designsystem

import androidx.compose.animation.core.Animatable

/** Accumulates a drag delta onto the sheet's pull offset, clamped so it never goes below zero. */
internal suspend fun dragSheetPull(pull: Animatable<Float, *>, dy: Float) {
  // For example, value 10 and dy -25 gives 0, not -15.
  pull.snapTo((pull.value + dy).coerceAtLeast(0f))
}
