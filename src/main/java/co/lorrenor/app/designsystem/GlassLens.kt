/*
 * Draws a circular glass-lens frame around any composable content. The content is clipped to a
 * disc and scaled up. A Canvas then paints layered effects over it: a vignette, rings, coloured
 * fringe arcs, highlights and a rotating glint arc. The only state is a single infinite-transition
 * angle, which is read inside the Canvas draw block, so each frame only redraws.
 */
package co.lorrenor.app.designsystem

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The strokeWidth parameter is applied as the content layer's scale factor, not to any drawn
 * stroke. With the default of 1.28, content is magnified by 28 percent.
 */
@Composable
fun GlassLens(
    modifier: Modifier = Modifier,
    size: Dp = 78.dp,
    strokeWidth: Float = 1.28f,
    color: Color = Color.White,
    glint: Boolean = true,
    content: @Composable BoxScope.() -> Unit
) {
    // The transition runs even when glint is false. In that case the start and target values are
    // both 0, so angle stays 0 and the glint arc is still drawn, fixed at its starting position.
    val transition = rememberInfiniteTransition(label = "lensGlint")
    // Linear easing with Restart gives a steady 360 / 6.4 s = 56.25 degrees per second. The jump
    // from 360 back to 0 is invisible because both angles give the same orientation.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = if (glint) 360f else 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 6_400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "lensGlintAngle"
    )

    // Clipping the outer box to CircleShape trims both the scaled content and the canvas drawing
    // to a disc with the same radius as r below.
    Box(
        modifier = modifier.size(size).clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The layer is sized with matchParentSize and scaled around its centre, the default
        // transform origin. For example, at 78 dp and scale 1.28 the content spans about 99.8 dp,
        // and its edges are cut off by the circle clip.
        Box(
            modifier = Modifier.matchParentSize().graphicsLayer {
                scaleX = strokeWidth
                scaleY = strokeWidth
            },
            contentAlignment = Alignment.Center
        ) { content() }

        // The Canvas is declared after the content box, so it draws on top of it.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Inside the draw scope, size refers to the canvas size in pixels and shadows the Dp
            // parameter. All stroke widths and insets below are raw pixels, so they do not scale
            // with screen density.
            val r = this.size.minDimension / 2f
            val cx = center.x
            val cy = center.y

            // 1) Vignette
            drawCircle(
                brush = Brush.radialGradient(
                    colorStops = arrayOf(
                        0f to Color.White.copy(alpha = 0.10f),
                        0.42f to Color.Transparent,
                        0.82f to Color.Transparent,
                        1f to Color.Black.copy(alpha = 0.22f)
                    ),
                    center = center,
                    radius = r
                ),
                radius = r,
                center = center
            )
            // 2) Milky double ring
            drawCircle(
                color = color.copy(alpha = 0.46f),
                radius = r - 0.8f,
                center = center,
                style = Stroke(width = 1.6f)
            )
            // The first ring covers r-1.6 to r. This wider, fainter ring covers r-3.9 to r-1.3, so
            // the two bands overlap slightly and read as a double edge.
            drawCircle(
                color = color.copy(alpha = 0.14f),
                radius = r - 2.6f,
                center = center,
                style = Stroke(width = 2.6f)
            )
            // 3) Outer stroke
            drawCircle(
                color = color.copy(alpha = 0.20f),
                radius = r,
                center = center,
                style = Stroke(width = 1.0f)
            )

            // 4) Chromatic fringe
            val rect = Rect(cx - r, cy - r, cx + r, cy + r)
            // Angles run clockwise from the 3 o'clock position. This red arc spans 40 to 190
            // degrees, across the bottom and left. It is inset by 1.6 px on each side, giving
            // radius r-1.6; the size shrinks by 3.2 px, which is twice that inset.
            drawArc(
                color = Color(0xFFFF5A6E).copy(alpha = 0.22f),
                startAngle = 40f, sweepAngle = 150f, useCenter = false,
                topLeft = rect.topLeft.plus(Offset(2 * 0.8f, 2 * 0.8f)),
                size = Size(rect.width - 2 * 2 * 0.8f, rect.height - 2 * 2 * 0.8f),
                style = Stroke(width = 1.6f, cap = StrokeCap.Round)
            )
            // The cyan arc is grown by the same 1.6 px on each side, giving radius r+1.6. It
            // covers 210 to 360 degrees, the upper half opposite the red arc.
            drawArc(
                color = Color(0xFF5AD8FF).copy(alpha = 0.20f),
                startAngle = 210f, sweepAngle = 150f, useCenter = false,
                topLeft = rect.topLeft.minus(Offset(2 * 0.8f, 2 * 0.8f)),
                size = Size(rect.width + 2 * 2 * 0.8f, rect.height + 2 * 2 * 0.8f),
                style = Stroke(width = 1.6f, cap = StrokeCap.Round)
            )

            // 5) Glossy teardrop
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.62f),
                        Color.White.copy(alpha = 0.10f),
                        Color.Transparent
                    ),
                    center = Offset(cx - r * 0.10f, cy - r * 0.52f),
                    radius = r * 0.72f
                ),
                radius = r,
                center = center
            )

            // 6) Pinpoint speck
            drawCircle(
                color = Color.White.copy(alpha = 0.50f),
                radius = r * 0.06f,
                center = Offset(cx + r * 0.34f, cy - r * 0.40f)
            )

            // 7) Inner stroke
            drawArc(
                color = Color.White.copy(alpha = 0.14f),
                startAngle = 55f, sweepAngle = 70f, useCenter = false,
                topLeft = rect.topLeft.plus(Offset(3.0f, 3.0f)),
                size = Size(rect.width - 3.0f * 2, rect.height - 3.0f * 2),
                style = Stroke(width = 3.0f, cap = StrokeCap.Round)
            )

            // 8) Glint arc
            withTransform({ rotate(degrees = angle, pivot = center) }) {
                // The sweep gradient is built inside the rotated transform, so its highlight turns
                // with the arc. The bright stop at 0.04 (about 14 degrees) fades out by 0.09
                // (about 32 degrees), which leaves the rest of the 60-degree arc transparent.
                drawArc(
                    brush = Brush.sweepGradient(
                        colorStops = arrayOf(
                            0f to Color.Transparent,
                            0.04f to color.copy(alpha = 0.70f),
                            0.09f to Color.Transparent,
                            1f to Color.Transparent
                        ),
                        center = center
                    ),
                    startAngle = 0f, sweepAngle = 60f, useCenter = false,
                    topLeft = rect.topLeft.plus(Offset(1.5f, 1.5f)),
                    size = Size(rect.width - 3.0f, rect.height - 3.0f),
                    style = Stroke(width = 2.2f, cap = StrokeCap.Round)
                )
            }
        }
    }
}
