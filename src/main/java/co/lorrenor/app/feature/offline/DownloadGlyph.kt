package co.lorrenor.app.feature.offline

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp

/**
 * The download mark in one of its [DlLook]s: an arrow to save, a turning arc while it prepares
 * or waits, a ring filling with [progress] (0..100) while it runs, pause bars, a check when done
 * and a bang when it failed. With [animate] off it is drawn still.
 */
@Composable
fun DownloadGlyph(
    look: DlLook,
    progress: Float,
    size: Dp,
    color: Color,
    animate: Boolean = true,
    isTv: Boolean = false,
) {
    val angle = remember { mutableFloatStateOf(0f) }
    val spinning = animate && (look == DlLook.Preparing || look == DlLook.Waiting)
    if (spinning) LaunchedEffect(Unit) {
        val start = withFrameNanos { frameTimeNanos ->
            // Integer division truncates, so 2_999_999 ns becomes 2 ms.
            frameTimeNanos / 1e6.toLong()
        }
        while (true) withFrameNanos {
            // One full turn every 1100 ms
            val elapsed = ((it / 1e6.toLong()) - start) % 1100L
            // Example: 550 ms into a turn gives 550 / 1100 * 360 = 180 degrees.
            setGlyphAngle(angle, elapsed / 1100f * 360f)
        }
    }
    val target = progress.coerceIn(0f, 100f) / 100f
    val eased = animateFloatAsState(target, tween(if (animate) 400 else 0), label = "glyph")
    val shown = remember(look) { derivedStateOf<Float?> { if (look == DlLook.Downloading || look == DlLook.Paused) eased.value else null } }
    // A TV glyph is read from across the room, so its lines are heavier.
    val stroke = if (isTv) 0.11f else 0.085f
    Canvas(Modifier.size(size)) {
        drawLook(look, color, color.copy(alpha = 0.22f), true, stroke, 0.42f, angle, shown, this)
    }
}

internal fun setGlyphAngle(angle: MutableFloatState, value: Float) {
    angle.floatValue = value
}

/**
 * Draws [look] centred in the scope: [stroke] and [radius] are fractions of the side, [track] the
 * faint full ring behind the progress arc, which runs from the top [clockwise] or back.
 */
internal fun drawLook(
    look: DlLook,
    tint: Color,
    track: Color,
    clockwise: Boolean,
    stroke: Float,
    radius: Float,
    angle: MutableFloatState,
    progress: State<Float?>,
    scope: DrawScope,
) = with(scope) {
    val side = size.minDimension
    val w = side * stroke
    val r = side * radius
    val c = center
    val ring = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val box = Size(r * 2, r * 2)
    val corner = Offset(c.x - r, c.y - r)
    fun line(a: Offset, b: Offset) = drawLine(tint, a, b, strokeWidth = w, cap = StrokeCap.Round)
    fun arrow(scale: Float) {
        val h = r * scale
        line(Offset(c.x, c.y - h), Offset(c.x, c.y + h * 0.7f))
        line(Offset(c.x - h * 0.6f, c.y + h * 0.1f), Offset(c.x, c.y + h * 0.7f))
        line(Offset(c.x + h * 0.6f, c.y + h * 0.1f), Offset(c.x, c.y + h * 0.7f))
    }
    when (look) {
        DlLook.Idle -> {
            arrow(0.95f)
            line(Offset(c.x - r * 0.8f, c.y + r * 1.05f), Offset(c.x + r * 0.8f, c.y + r * 1.05f))
        }
        DlLook.Preparing, DlLook.Waiting -> {
            drawArc(track, 0f, 360f, false, corner, box, style = ring)
            rotate(angle.floatValue, c) { drawArc(tint, -90f, 100f, false, corner, box, style = ring) }
            arrow(0.5f)
        }
        DlLook.Downloading, DlLook.Paused -> {
            val p = progress.value ?: 0f
            drawArc(track, 0f, 360f, false, corner, box, style = ring)
            if (p > 0f) drawArc(tint, -90f, (if (clockwise) 360f else -360f) * p, false, corner, box, style = ring)
            if (look == DlLook.Paused) {
                line(Offset(c.x - r * 0.25f, c.y - r * 0.35f), Offset(c.x - r * 0.25f, c.y + r * 0.35f))
                line(Offset(c.x + r * 0.25f, c.y - r * 0.35f), Offset(c.x + r * 0.25f, c.y + r * 0.35f))
            } else arrow(0.5f)
        }
        DlLook.Done -> {
            val path = Path().apply {
                moveTo(c.x - r * 0.7f, c.y + r * 0.02f)
                lineTo(c.x - r * 0.18f, c.y + r * 0.55f)
                lineTo(c.x + r * 0.75f, c.y - r * 0.5f)
            }
            drawPath(path, tint, style = ring)
        }
        DlLook.Failed -> {
            drawArc(tint, 0f, 360f, false, corner, box, style = ring)
            line(Offset(c.x, c.y - r * 0.45f), Offset(c.x, c.y + r * 0.1f))
            drawCircle(tint, radius = w * 0.6f, center = Offset(c.x, c.y + r * 0.45f))
        }
    }
}
