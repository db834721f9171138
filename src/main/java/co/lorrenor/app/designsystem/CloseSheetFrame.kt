package co.lorrenor.app.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * Plays the drop-out animation ([rise] → 0f with a fast ease-in) and calls [closeNow]; after a short
 * delay resets [pull], turns [closing] off and springs [rise] back to 1f.
 */
internal suspend fun closeSheetFrame(
  rise: Animatable<Float, AnimationVector1D>,
  pull: Animatable<Float, AnimationVector1D>,
  closeNow: State<() -> Unit>,
  closing: MutableState<Boolean>,
) {
  rise.animateTo(0f, tween(durationMillis = 190, easing = FastOutLinearInEasing))
  // Read through State so the latest callback runs, even if replaced during the 190 ms drop.
  closeNow.value()
  delay(120L)
  // Pull resets only after the 120 ms pause, while rise still sits at 0f.
  pull.snapTo(0f)
  closing.value = false
  rise.animateTo(1f, spring(dampingRatio = 0.86f, stiffness = 420f))
}
