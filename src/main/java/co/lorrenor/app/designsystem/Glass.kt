package co.lorrenor.app.designsystem

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * A translucent "glassmorphism" surface drawn over an image: a dark base, a rounded clip and a
 * hairline light border.
 */
fun Modifier.glassOnImage(shape: Shape): Modifier =
  this
    .clip(shape)
    .background(Color(0x99000000)) // dark translucent base
    .border(1.dp, Color(0x2EFFFFFF), shape) // hairline light border

/**
 * A pulsing placeholder for an image that is still loading: a surfaceVariant block whose alpha eases
 * between 0.45 and 1.0 (infinite reverse tween, ~1500 ms total).
 */
@Composable
fun Modifier.shimmer(shape: Shape): Modifier = composed {
  // Inside composed, so each element using this modifier gets its own transition, running while it
  // stays in composition.
  val transition = rememberInfiniteTransition(label = "shimmer")
  // Reverse with tween(750): 0.45 to 1 in 750 ms, then back, so one full pulse takes 1500 ms.
  val alpha by
    transition.animateFloat(
      initialValue = 0.45f,
      targetValue = 1f,
      animationSpec = infiniteRepeatable(animation = tween(750), repeatMode = RepeatMode.Reverse),
      label = "shimmerAlpha",
    )
  val color = MaterialTheme.colorScheme.surfaceVariant
  // Alpha is read inside the graphicsLayer block, so each frame updates only the layer; placed
  // first, it fades the clipped background too.
  this.graphicsLayer { this.alpha = alpha }.clip(shape).background(color)
}
