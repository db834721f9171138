/*
 * Turns pointer input on the player surface into playback actions and draws short-lived feedback
 * for them. The playerGestures modifier stacks three pointerInput layers: taps are passed to
 * detectPlayerTaps; a drag detector locks into scrub, volume or brightness mode once movement
 * passes a threshold; and a subtitle layer runs only when a SubtitleGestures is supplied. The
 * handlers write their state into a shared GestureFx (area origin, scrub target and delta, gauge
 * kind and level). GestureOverlays reads those fields, together with the burst, hint and speed2x
 * fields, to draw the scrub bubble, side gauge, hint chip, chevron burst and 2× badge.
 * isCenterTap, subtitleBottomFor and subtitleSizeFor hold the pure geometry and clamping.
 */
package co.lorrenor.app.feature.player

import android.app.Activity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import co.lorrenor.app.ui.auth.faDigits
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val SUBTITLE_HOLD_MS = 600L
/**
 * The bottom bounds are in percent of the area height, because subtitleBottomFor scales the rise
 * by 100 / heightPx. The size bounds clamp the pinch result in subtitleSizeFor.
 */
const val SUB_BOTTOM_MIN = 2f
const val SUB_BOTTOM_MAX = 45f
const val SUB_SIZE_MIN = 14f
const val SUB_SIZE_MAX = 44f

internal val SUBTITLE_SLOP = 14.dp
internal val CENTER_RADIUS_MIN = 56.dp

/**
 * Ends of the boost tint: the volume gauge blends from the first color to the second as the level
 * goes from 1.0 to 2.0.
 */
private val BoostAmber = Color(0xFFFFB13B)
private val BoostRed = Color(0xFFFF3B4E)

/** Whether [at] lies in the center circle of a [w]×[h] area; the radius follows the smaller side, kept within [minPx]..2×[minPx]. */
fun isCenterTap(at: Offset, w: Float, h: Float, minPx: Float): Boolean {
    // Before layout the size can be zero, and then no tap counts as a center tap.
    if (w <= 0f || h <= 0f) return false
    // Example: a 1080×1920 area gives r = 1080 × 0.17 = 183.6, which stays as it is for minPx 150
    // because it lies inside 150..300; a 400-wide area gives 68, which is raised to 150.
    val r = min(w, h) * 0.17f
    val radius = r.coerceIn(minPx, minPx * 2f)
    val dx = at.x - w / 2f
    val dy = at.y - h / 2f
    // Compares squared distances, so no square root is needed.
    return dx * dx + dy * dy <= radius * radius
}

/** Drag-up lifts the subtitle (positive [risePx] → larger bottom offset). */
fun subtitleBottomFor(startBottom: Float, risePx: Float, heightPx: Float): Float =
    if (heightPx <= 0f) startBottom else (startBottom + (risePx / heightPx) * 100f).coerceIn(SUB_BOTTOM_MIN, SUB_BOTTOM_MAX)

/** Spreading the fingers grows the size in proportion to their distance. */
fun subtitleSizeFor(startSize: Float, fromPx: Float, toPx: Float): Float =
    if (fromPx <= 0f) startSize else (startSize * toPx / fromPx).coerceIn(SUB_SIZE_MIN, SUB_SIZE_MAX)

/**
 * pointerInput blocks restart only when their keys change, so each layer keeps the callbacks it
 * captured when it last started. The drag layer is keyed on seekEnabled alone.
 */
fun Modifier.playerGestures(
    fx: GestureFx,
    seekEnabled: Boolean,
    skipSeconds: () -> Int,
    positionMs: () -> Long,
    durationMs: () -> Long,
    onTapCenter: () -> Unit,
    onTapAround: () -> Unit,
    onSeekTo: (Long) -> Unit,
    volume: () -> Float,
    onVolume: (Float) -> Unit,
    activity: Activity?,
    onHold2x: (Boolean) -> Unit,
    volumeMax: () -> Float = { 1f },
    onVolumeEdge: () -> Unit = {},
    subtitles: SubtitleGestures? = null
): Modifier = this
    .onGloballyPositioned { fx.areaOrigin = it.positionInRoot() }
    .pointerInput(seekEnabled, subtitles) {
        // One tap shows the controls (a tap in the center circle goes to onTapCenter), a double tap skips
        // skipSeconds back (left half) or forward (right half), and a hold plays at 2× until release
        // (or, on a subtitle, arms its adjustment).
        detectPlayerTaps(seekEnabled, skipSeconds, fx, durationMs, onSeekTo, positionMs, subtitles, onHold2x, onTapCenter, onTapAround)
    }
    .pointerInput(seekEnabled) {
        // Horizontal drag → scrub; vertical drag → volume (right) / brightness (left).
        var mode = 0
        // mode is 0 while undecided, 1 for scrub, 2 for volume and 3 for brightness.
        var total = Offset.Zero
        // Position snapshot taken at drag start, so the scrub target is measured from where the
        // drag began rather than from the live position.
        var startPos = 0L
        var startLevel = 0f
        // Holds the last volume sent in mode 2 and is compared against it to detect crossing 1.0.
        var startVol = 0f
        // The side is fixed at drag start and is not re-read as the finger moves.
        var startRight = false
        detectDragGestures(
            onDragStart = { at ->
                mode = 0; total = Offset.Zero; startPos = positionMs()
                startRight = at.x > size.width / 2f
                if (startRight) {
                    // In mode 2 the drag offset is added to this volumeRaw value, and the sum is
                    // passed to volumeLevel with volumeMax().
                    startLevel = volumeRaw(volume())
                    startVol = volume()
                } else {
                    // A negative screenBrightness means the window follows the system brightness.
                    // In that case, or with no activity, the drag starts from 0.5.
                    startLevel = activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f
                }
            },
            onDragEnd = { if (mode == 1 && fx.scrubTarget >= 0) onSeekTo(fx.scrubTarget); fx.scrubTarget = -1; fx.gaugeKind = -1 },
            onDragCancel = { fx.scrubTarget = -1; fx.gaugeKind = -1 },
            onDrag = { change, drag ->
                change.consume()
                total += drag
                if (mode == 0 && (abs(total.x) > 26f || abs(total.y) > 26f)) {
                    // Past 26 px on either axis, the larger axis wins. A horizontal drag with
                    // seeking disabled leaves mode at 0, so it is re-checked on each event and can
                    // still become volume or brightness if vertical travel later dominates.
                    mode = if (abs(total.x) > abs(total.y)) (if (seekEnabled) 1 else 0)
                           else if (startRight) 2 else 3
                }
                when (mode) {
                    1 -> { // horizontal → scrub: follows the finger
                        // The full area width maps to 90,000 ms. Example: on a 1000 px width,
                        // total.x = 250 gives a delta of 22,500 ms.
                        val delta = (total.x / size.width * 90_000f).toLong()
                        val dur = durationMs()
                        // total is cumulative, so the target is recomputed from startPos on every
                        // event. An unknown duration (0 or less) removes only the upper bound.
                        val target = (startPos + delta).coerceIn(0L, if (dur > 0L) dur else Long.MAX_VALUE)
                        fx.scrubTarget = target
                        // Integer division truncates toward zero: 22,500 ms shows as 22 and −1,500
                        // ms as −1.
                        fx.scrubDelta = (delta / 1000).toInt()
                    }
                    2 -> { // vertical right → volume (incl. boost above 100%); crossing 100% calls onVolumeEdge
                        // Dragging up gives a negative y, so subtracting raises the level. A
                        // travel of 80% of the height adds one unit: on a 1000 px height, rising
                        // 400 px adds 0.5.
                        val v = volumeLevel(startLevel - total.y / (size.height * 0.8f), volumeMax())
                        // The check compares against the previous value, so onVolumeEdge fires on
                        // every crossing of 1.0 in either direction, including repeated crossings
                        // within one drag.
                        val crossedBoost = (v > 1f) != (startVol > 1f)
                        if (crossedBoost) onVolumeEdge()
                        startVol = v
                        // gaugeKind 1 places the volume gauge at the right edge in
                        // GestureOverlays.
                        onVolume(v); fx.gaugeKind = 1; fx.gaugeLevel = v
                    }
                    3 -> { // vertical left → window brightness
                        // Brightness stays within 0.02..1 no matter how far the finger travels.
                        val v = (startLevel - total.y / (size.height * 0.8f)).coerceIn(0.02f, 1f)
                        // The attributes object is assigned back to the window; changing its field
                        // alone does not make the window apply the new brightness.
                        activity?.window?.let { w -> w.attributes = w.attributes.apply { screenBrightness = v } }
                        fx.gaugeKind = 2; fx.gaugeLevel = v
                    }
                }
            }
        )
    }
    .pointerInput(subtitles) {
        // With no subtitles the block returns at once, so this layer handles no events.
        val sub = subtitles ?: return@pointerInput
        // Once a hold has armed the subtitle, one finger moves it and two fingers resize it.
        awaitEachGesture { trackSubtitleGesture(fx, sub) }
    }

/**
 * Each overlay is drawn only while its GestureFx state is set, in this order, so later ones paint
 * over earlier ones.
 */
@Composable
fun GestureOverlays(fx: GestureFx) {
    if (fx.burstDir != 0) {
        // Keying on burstKey gives each burst a fresh composition, so ChevronBurst's remembered
        // Animatable starts again from zero.
        key(fx.burstKey) { ChevronBurst(fx) }
    }
    // A negative scrubTarget means no scrub is in progress; the drag layer sets it back to −1 when
    // a drag ends or is cancelled.
    if (fx.scrubTarget >= 0L) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xD90A0F1C))
                    .border(1.dp, Color(0x30FFFFFF), RoundedCornerShape(14.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(fmtTime(fx.scrubTarget), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // The sign is built by hand: a U+2212 minus for negative deltas, followed by the
                // absolute seconds passed through faDigits and a fixed suffix.
                Text(
                    (if (fx.scrubDelta >= 0) "+" else "\u2212") + faDigits(abs(fx.scrubDelta).toString()) +
                        " \u062b\u0627\u0646\u06cc\u0647",
                    color = Color(0xFF9CC2FF),
                    fontSize = 11.sp
                )
            }
        }
    }
    // gaugeKind 1 is volume on the right and 2 is brightness on the left; −1 hides the gauge.
    if (fx.gaugeKind > 0) {
        Box(Modifier.fillMaxSize().padding(horizontal = 26.dp)) {
            Column(
                Modifier
                    .align(if (fx.gaugeKind == 1) Alignment.CenterEnd else Alignment.CenterStart)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xC70A0F1C))
                    .border(1.dp, Color(0x2EFFFFFF), RoundedCornerShape(12.dp))
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Volume above 100% tints the gauge from amber towards red
                val boost = if (fx.gaugeKind == 1) (fx.gaugeLevel - 1f).coerceIn(0f, 1f) else 0f
                // Example: level 1.4 gives boost 0.4, a color 40% of the way from amber to red; at
                // 2.0 or above it is fully red.
                val boostColor = lerp(BoostAmber, BoostRed, boost)
                // A null tint makes GaugeGlyph use its default color whenever the level is at or
                // below 1.0.
                GaugeGlyph(fx.gaugeKind == 1, fx.gaugeLevel, if (boost > 0f) boostColor else null)
                Spacer(Modifier.height(6.dp))
                Box(
                    Modifier
                        .width(5.dp)
                        .height(88.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(0x2EFFFFFF))
                ) {
                    // The base fill is capped at the full bar height. At 1.4 the bar is completely
                    // filled, and the boost layer below then covers its bottom 40%.
                    Box(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .width(5.dp)
                            .fillMaxHeight(fx.gaugeLevel.coerceAtMost(1f))
                            .background(Color(if (fx.gaugeKind == 1) 0xFF7CE3A8 else 0xFFFFD166))
                    )
                    if (boost > 0f) {
                        // The boost layer draws over the base fill from the bottom with a gradient
                        // that ends halfway to red.
                        Box(
                            Modifier
                                .align(Alignment.BottomCenter)
                                .width(5.dp)
                                .fillMaxHeight(boost)
                                .background(Brush.verticalGradient(listOf(boostColor, lerp(boostColor, BoostRed, 0.5f))))
                        )
                    }
                }
                Spacer(Modifier.height(5.dp))
                // The percentage truncates rather than rounds: 0.567 shows 56, and a boosted 1.4
                // shows 140.
                Text(
                    faDigits((fx.gaugeLevel * 100).toInt().toString()),
                    color = if (boost > 0f) lerp(Color.White, boostColor, 0.55f) else Color.White,
                    fontSize = 10.sp,
                    fontWeight = if (boost > 0f) FontWeight.Bold else null
                )
            }
        }
    }
    val hint = fx.hint
    if (hint != null) {
        // Keying on hintKey restarts the chip's timing when a new hint is posted, even if its text
        // matches the previous one.
        key(fx.hintKey) {
            // Clearing fx.hint removes the chip once its fade-out finishes.
            HintChip(hint) { fx.hint = null }
        }
    }
    if (fx.speed2x) {
        Box(Modifier.fillMaxSize().padding(top = 14.dp), contentAlignment = Alignment.TopCenter) {
            Row(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xD90A0F1C))
                    .border(1.dp, Color(0x40FF6296), RoundedCornerShape(50))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Two triangles, each half the canvas wide, share the vertical midline as their
                // tips.
                Canvas(Modifier.size(13.dp)) {
                    // Two fast-forward triangles side by side
                    val path = Path()
                    path.moveTo(0f, 0f)
                    path.lineTo(size.width * 0.5f, size.height / 2f)
                    path.lineTo(0f, size.height)
                    path.close()
                    path.moveTo(size.width * 0.5f, 0f)
                    path.lineTo(size.width, size.height / 2f)
                    path.lineTo(size.width * 0.5f, size.height)
                    path.close()
                    drawPath(path, Color(0xFFFF6296))
                }
                Spacer(Modifier.width(5.dp))
                Text("\u06f2\u00d7", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun HintChip(text: String, onDone: () -> Unit) {
    // The Animatable is remembered per chip instance, and LaunchedEffect(Unit) runs once for it:
    // about 150 + 950 + 220 = 1320 ms, and then onDone.
    val a = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        a.animateTo(1f, tween(150))
        delay(950L)
        a.animateTo(0f, tween(220))
        onDone()
    }
    Box(Modifier.fillMaxSize().padding(top = 14.dp), contentAlignment = Alignment.TopCenter) {
        Box(
            Modifier
                .graphicsLayer { alpha = a.value }
                .clip(RoundedCornerShape(50))
                .background(Color(0xD90A0F1C))
                .border(1.dp, Color(0x30FFFFFF), RoundedCornerShape(50))
                .padding(horizontal = 14.dp, vertical = 6.dp)
        ) {
            Text(text, color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun ChevronBurst(fx: GestureFx) {
    val a = remember { Animatable(0f) }
    // The effect is keyed on burstKey and snaps back to 0 before animating, so each run starts
    // from an invisible state.
    LaunchedEffect(fx.burstKey) {
        a.snapTo(0f)
        a.animateTo(1f, tween(650))
        if (a.value >= 1f) {
            // Setting burstDir to 0 makes GestureOverlays stop composing the burst.
            fx.burstDir = 0
            fx.burstSeconds = 0
        }
    }
    // Fades in over the first quarter, then out
    val fade = if (a.value < 0.25f) a.value / 0.25f else 1f - (a.value - 0.25f) / 0.75f
    val forward = fx.burstDir > 0
    Box(Modifier.fillMaxSize().padding(horizontal = 34.dp)) {
        Column(
            Modifier
                .align(if (forward) Alignment.CenterEnd else Alignment.CenterStart)
                .graphicsLayer { alpha = fade },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Canvas(Modifier.size(44.dp)) {
                val stroke = Stroke(width = 0.1f * size.width, cap = StrokeCap.Round)
                val h = size.height
                val w = size.width
                for (i in 0 until 2) {
                    // The second chevron lags the first: at a = 0.5 the alphas are 0.8 and 0.52,
                    // and both reach full at about a = 0.8, before the group fades.
                    val chevronAlpha = (a.value * 1.6f - 0.28f * i).coerceIn(0f, 1f)
                    // Going forward, the chevrons start at 0.16w and 0.50w and their tips sit
                    // 0.24w to the right; going back, the picture is mirrored from 0.84w and
                    // 0.50w.
                    val x0 = if (forward) (i * 0.34f + 0.16f) * w else w * (0.84f - i * 0.34f)
                    val step = 0.24f * w
                    val tipX = if (forward) step + x0 else x0 - step
                    val midY = h * 0.5f
                    drawLine(
                        Color.White.copy(alpha = chevronAlpha),
                        Offset(x0, 0.22f * h),
                        Offset(tipX, midY),
                        stroke.width,
                        StrokeCap.Round
                    )
                    drawLine(
                        Color.White.copy(alpha = chevronAlpha),
                        Offset(tipX, midY),
                        Offset(x0, 0.78f * h),
                        stroke.width,
                        StrokeCap.Round
                    )
                }
            }
            // Shows burstSeconds passed through faDigits, followed by the same fixed suffix as the
            // scrub bubble.
            Text(
                faDigits(fx.burstSeconds.toString()) + " \u062b\u0627\u0646\u06cc\u0647",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun GaugeGlyph(isVolume: Boolean, level: Float, tint: Color? = null) {
    Canvas(Modifier.size(16.dp)) {
        // A boost tint, when given, replaces the default color for both glyphs.
        val c = tint ?: Color(if (isVolume) 0xFF7CE3A8 else 0xFFFFD166)
        if (isVolume) {
            // Speaker body, plus a sound wave once it isn't muted
            val path = Path()
            path.moveTo(size.width * 0.08f, size.height * 0.38f)
            path.lineTo(size.width * 0.32f, size.height * 0.38f)
            path.lineTo(size.width * 0.55f, size.height * 0.16f)
            path.lineTo(size.width * 0.55f, size.height * 0.84f)
            path.lineTo(size.width * 0.32f, size.height * 0.62f)
            path.lineTo(size.width * 0.08f, size.height * 0.62f)
            path.close()
            drawPath(path, c)
            // The sound wave appears only above a 5% level, so at or near zero only the speaker
            // body is drawn.
            if (level > 0.05f) {
                // The arc spans −55° to +55° around 0°, which in Compose points right, so it opens
                // away from the speaker.
                drawArc(
                    c,
                    -55f,
                    110f,
                    false,
                    topLeft = Offset(size.width * 0.3f, size.height * 0.18f),
                    size = Size(size.width * 0.62f, size.height * 0.64f),
                    style = Stroke(width = size.width * 0.09f, cap = StrokeCap.Round)
                )
            }
        } else {
            // Sun: a disc with eight rays
            drawCircle(c, radius = size.minDimension * 0.2f)
            for (i in 0 until 8) {
                // The rays sit at 45° steps and run from 0.33 to 0.46 of the smaller side. This
                // leaves a gap outside the disc, whose radius is 0.2.
                val rad = Math.toRadians(i * 45.0)
                val inner = size.minDimension * 0.33f
                val outer = size.minDimension * 0.46f
                drawLine(
                    c,
                    center + Offset((cos(rad) * inner).toFloat(), (sin(rad) * inner).toFloat()),
                    center + Offset((cos(rad) * outer).toFloat(), (sin(rad) * outer).toFloat()),
                    size.width * 0.08f,
                    StrokeCap.Round
                )
            }
        }
    }
}
