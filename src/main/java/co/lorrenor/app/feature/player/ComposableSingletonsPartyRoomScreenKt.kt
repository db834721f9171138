package co.lorrenor.app.feature.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

object ComposableSingletonsPartyRoomScreenKt {
  // Magnifier glyph: open ring with a diagonal handle.
  @JvmField
  val lambda_1: @Composable () -> Unit = @Composable {
    // Every coordinate is a fraction of the canvas, so the glyph scales with this 17dp size.
    Canvas(modifier = Modifier.size(17.dp)) {
      val color = Color(
          red = 220,
          green = 232,
          blue = 255,
          alpha = 255,
      )
      // Stroke is 13% of the width, about 2.2dp at 17dp.
      val stroke = Stroke(
          width = size.width * 0.13F,
          cap = StrokeCap.Round,
      )
      // The arc covers 250° of 360°, leaving a 110° opening between 190° and 300°. Its box spans
      // 2%–54% of the canvas, centred at 28%.
      drawArc(
          color = color,
          startAngle = 300.0F,
          sweepAngle = 250.0F,
          useCenter = false,
          topLeft = Offset(
              x = size.width * 0.02F,
              y = size.height * 0.02F,
          ),
          size = Size(
              width = size.width * 0.52F,
              height = size.height * 0.52F,
          ),
          style = stroke,
      )
      // The ring edge on this diagonal sits near 46%, so starting at 42% overlaps the drawn arc
      // and leaves no gap at the join.
      drawLine(
          color = color,
          start = Offset(
              x = size.width * 0.42F,
              y = size.height * 0.42F,
          ),
          end = Offset(
              x = size.width * 0.86F,
              y = size.height * 0.86F,
          ),
          strokeWidth = stroke.width,
          cap = StrokeCap.Round,
      )
    }
  }

  // Swap glyph: an arrow to the right above an arrow to the left.
  @JvmField
  val lambda_2: @Composable () -> Unit = @Composable {
    Canvas(modifier = Modifier.size(18.dp)) {
      val stroke = Stroke(
          width = size.width * 0.11F,
          cap = StrokeCap.Round,
      )
      val color = Color(
          red = 156,
          green = 194,
          blue = 255,
          alpha = 255,
      )
      // The two rows sit symmetrically at 32% and 68% of the height.
      val yA = size.height * 0.32F
      val yB = size.height * 0.68F
      drawLine(
          color = color,
          start = Offset(
              x = size.width * 0.08F,
              y = yA,
          ),
          end = Offset(
              x = size.width * 0.86F,
              y = yA,
          ),
          strokeWidth = stroke.width,
          cap = StrokeCap.Round,
      )
      // Barbs run from x 70% to the tip at 86%, 14% of the height above and below. At 18dp that is
      // about 2.9dp across and 2.5dp down.
      drawLine(
          color = color,
          start = Offset(
              x = size.width * 0.7F,
              y = yA - size.height * 0.14F,
          ),
          end = Offset(
              x = size.width * 0.86F,
              y = yA,
          ),
          strokeWidth = stroke.width,
          cap = StrokeCap.Round,
      )
      drawLine(
          color = color,
          start = Offset(
              x = size.width * 0.7F,
              y = yA + size.height * 0.14F,
          ),
          end = Offset(
              x = size.width * 0.86F,
              y = yA,
          ),
          strokeWidth = stroke.width,
          cap = StrokeCap.Round,
      )
      // The lower shaft mirrors the upper: 92% to 14% instead of 8% to 86%, so the arrows are
      // offset sideways.
      drawLine(
          color = color,
          start = Offset(
              x = size.width * 0.92F,
              y = yB,
          ),
          end = Offset(
              x = size.width * 0.14F,
              y = yB,
          ),
          strokeWidth = stroke.width,
          cap = StrokeCap.Round,
      )
      drawLine(
          color = color,
          start = Offset(
              x = size.width * 0.3F,
              y = yB - size.height * 0.14F,
          ),
          end = Offset(
              x = size.width * 0.14F,
              y = yB,
          ),
          strokeWidth = stroke.width,
          cap = StrokeCap.Round,
      )
      drawLine(
          color = color,
          start = Offset(
              x = size.width * 0.3F,
              y = yB + size.height * 0.14F,
          ),
          end = Offset(
              x = size.width * 0.14F,
              y = yB,
          ),
          strokeWidth = stroke.width,
          cap = StrokeCap.Round,
      )
    }
  }

  // Pause glyph: two rounded bars.
  @JvmField
  val lambda_3: @Composable () -> Unit = @Composable {
    Canvas(modifier = Modifier.size(16.dp)) {
      val color = Color(
          red = 255,
          green = 176,
          blue = 32,
          alpha = 255,
      )
      // Radius is half the bar width, so each bar end is a full semicircle. At 16dp the bar is
      // 4.16dp and the radius 2.08dp.
      val corner = CornerRadius(size.width * 0.26F / 2.0F)
      // Bars span 12–38% and 62–88%, giving equal 12% margins and a 24% gap.
      drawRoundRect(
          color = color,
          topLeft = Offset(
              x = size.width * 0.12F,
              y = 0.0F,
          ),
          size = Size(
              width = size.width * 0.26F,
              height = size.height,
          ),
          cornerRadius = corner,
      )
      drawRoundRect(
          color = color,
          topLeft = Offset(
              x = size.width * 0.62F,
              y = 0.0F,
          ),
          size = Size(
              width = size.width * 0.26F,
              height = size.height,
          ),
          cornerRadius = corner,
      )
    }
  }
}
