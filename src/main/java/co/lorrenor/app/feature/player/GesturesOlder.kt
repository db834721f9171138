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
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    // The scope lets the hold and pending-tap jobs run beside the gesture loop. It also cancels
    // them when this pointerInput restarts on a key change.
    coroutineScope {
        // One tap shows the controls (a tap in the center circle goes to onTapCenter), a double tap skips
        // skipSeconds back (left half) or forward (right half), and a long hold plays at 2× until release.
        var lastTapAt = 0L
        // Declared outside awaitEachGesture so a queued tap and the last tap time carry over from
        // one gesture to the next.
        var pendingTap: Job? = null
        awaitEachGesture {
            val down = awaitFirstDown()
            var held = false
            val hold = launch {
                delay(viewConfiguration.longPressTimeoutMillis)
                held = true
                onHold2x(true)
            }
            var up: PointerInputChange? = null
            var multiTouch = false
            while (true) {
                val ev = awaitPointerEvent()
                if (ev.changes.count { it.pressed } > 1) multiTouch = true
                val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
                if (!ch.pressed) {
                    up = ch
                    break
                }
                // Once the finger passes touch slop before a hold, up stays null and no tap fires,
                // which leaves the movement to the drag handler below. After a hold has started,
                // movement is ignored until release.
                if (!held && (ch.position - down.position).getDistance() > viewConfiguration.touchSlop) break
            }
            // Cancelled before held is read, so a release just before the long-press timeout can't
            // also start 2× playback after the gesture ends.
            hold.cancel()
            if (held) {
                onHold2x(false)
                return@awaitEachGesture
            }
            // A second finger makes it a subtitle gesture, not a tap
            if (up == null || (multiTouch && subtitles != null)) return@awaitEachGesture
            up.consume()
            val at = up.position
            val doubleTapMs = viewConfiguration.doubleTapTimeoutMillis
            if (seekEnabled && up.uptimeMillis - lastTapAt <= doubleTapMs) {
                // Drops the single-tap action queued by the first tap, so a double tap never also
                // toggles the controls.
                pendingTap?.cancel()
                // Reset so that a third quick tap counts as a new first tap rather than another
                // double tap.
                lastTapAt = 0L
                val dir = if (at.x > size.width / 2f) 1 else -1
                val seconds = skipSeconds()
                val dur = durationMs()
                // Jumps skipSeconds from the current position and clamps at zero. Example: at
                // 4_000 ms a 10 s back-skip lands on 0. A duration of zero or less is treated as
                // unknown, so only the lower bound applies.
                onSeekTo((positionMs() + dir * seconds * 1000L).coerceIn(0L, if (dur > 0L) dur else Long.MAX_VALUE))
                fx.burstDir = dir
                fx.burstSeconds = seconds
                // The new key makes key() in GestureOverlays rebuild ChevronBurst, so the
                // animation restarts even when the direction is unchanged.
                fx.burstKey++
            } else {
                lastTapAt = up.uptimeMillis
                // Size and radius are read now because the launched action runs after the delay.
                val w = size.width.toFloat()
                val h = size.height.toFloat()
                val minPx = CENTER_RADIUS_MIN.toPx()
                pendingTap?.cancel()
                // The single-tap action waits out the double-tap timeout. A second tap inside that
                // window cancels it, as above.
                pendingTap = launch {
                    delay(doubleTapMs)
                    if (isCenterTap(at, w, h, minPx)) onTapCenter() else onTapAround()
                }
            }
        }
    }
    }
    .pointerInput(seekEnabled) {
        // Horizontal drag → scrub; vertical drag → volume (right) / brightness (left).
        var mode = 0
        var total = Offset.Zero
        var startPos = 0L
        var startLevel = 0f
        var startVol = 0f
        var startRight = false
        detectDragGestures(
            onDragStart = { at ->
                mode = 0; total = Offset.Zero; startPos = positionMs()
                startRight = at.x > size.width / 2f
                if (startRight) {
                    startLevel = volumeRaw(volume())
                    startVol = volume()
                } else {
                    // A negative screenBrightness means no window override, so the drag starts
                    // from 0.5.
                    startLevel = activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f
                }
            },
            onDragEnd = { if (mode == 1 && fx.scrubTarget >= 0) onSeekTo(fx.scrubTarget); fx.scrubTarget = -1; fx.gaugeKind = -1 },
            onDragCancel = { fx.scrubTarget = -1; fx.gaugeKind = -1 },
            onDrag = { change, drag ->
                change.consume()
                total += drag
                if (mode == 0 && (abs(total.x) > 26f || abs(total.y) > 26f)) {
                    // Mode 0 is undecided, 1 scrub, 2 volume, 3 brightness. A horizontal drag with
                    // seeking disabled stays at 0 and is re-tested on each move.
                    mode = if (abs(total.x) > abs(total.y)) (if (seekEnabled) 1 else 0)
                           else if (startRight) 2 else 3
                }
                when (mode) {
                    1 -> { // horizontal → scrub: follows the finger
                        // The full width spans 90 s. Example: a 540 px drag on a 1080 px wide area
                        // gives 45_000 ms.
                        val delta = (total.x / size.width * 90_000f).toLong()
                        val dur = durationMs()
                        val target = (startPos + delta).coerceIn(0L, if (dur > 0L) dur else Long.MAX_VALUE)
                        fx.scrubTarget = target
                        // Integer division truncates toward zero, so -1_900 ms shows as -1.
                        fx.scrubDelta = (delta / 1000).toInt()
                    }
                    2 -> { // vertical right → volume (incl. boost above 100%); crossing 100% calls onVolumeEdge
                        // A drag of 0.8 of the height moves the level by 1.0, and dragging up
                        // (negative y) raises it. Example: on a 1000 px tall area, 400 px up adds
                        // 0.5.
                        val v = volumeLevel(startLevel - total.y / (size.height * 0.8f), volumeMax())
                        // Compared with the last value sent, so onVolumeEdge fires on every
                        // crossing of 1.0 in either direction.
                        val crossedBoost = (v > 1f) != (startVol > 1f)
                        if (crossedBoost) onVolumeEdge()
                        startVol = v
                        onVolume(v); fx.gaugeKind = 1; fx.gaugeLevel = v
                    }
                    3 -> { // vertical left → window brightness
                        val v = (startLevel - total.y / (size.height * 0.8f)).coerceIn(0.02f, 1f)
                        // The attributes are assigned back because the window only applies a
                        // changed layout when they are set.
                        activity?.window?.let { w -> w.attributes = w.attributes.apply { screenBrightness = v } }
                        fx.gaugeKind = 2; fx.gaugeLevel = v
                    }
                }
            }
        )
    }
    .pointerInput(subtitles) {
        val sub = subtitles ?: return@pointerInput
        awaitEachGesture {
            // Two fingers drive the subtitles: spreading them resizes, moving them up or down raises or lowers;
            // a short two-finger tap goes to onTap. Nothing starts while a scrub or gauge is showing.
            val first = awaitFirstDown(requireUnconsumed = false)
            // Checked once at the first down. A scrub or gauge that begins later in the same
            // gesture doesn't stop it.
            if (fx.scrubTarget >= 0L || fx.gaugeKind > 0) return@awaitEachGesture
            val slop = SUBTITLE_SLOP.toPx()
            var startDist = -1f
            var startY = 0f
            var startSize = 0f
            var startBottom = 0f
            var moved = false
            var lastAt = first.uptimeMillis
            while (true) {
                val ev = awaitPointerEvent()
                // The release event's time marks the end of the gesture for the tap test.
                lastAt = ev.changes.firstOrNull()?.uptimeMillis ?: lastAt
                val pressed = ev.changes.filter { it.pressed }
                if (pressed.isEmpty()) break
                // Single-finger events are skipped, so the baseline waits for a second finger.
                if (pressed.size < 2) continue
                // Only the first two pressed pointers count; any extra fingers are ignored.
                val (a, b) = pressed
                val dist = (a.position - b.position).getDistance()
                val y = (a.position.y + b.position.y) / 2f
                if (startDist < 0f) {
                    startDist = dist
                    startY = y
                    startSize = sub.size()
                    startBottom = sub.bottom()
                    continue
                }
                // Once set, moved stays true, so returning inside the slop keeps tracking.
                if (!moved && (abs(dist - startDist) > slop || abs(y - startY) > slop)) moved = true
                if (moved) {
                    sub.onSize(subtitleSizeFor(startSize, startDist, dist))
                    // Screen y grows downward, so startY - y is positive when the fingers rise.
                    sub.onBottom(subtitleBottomFor(startBottom, startY - y, size.height.toFloat()))
                    ev.changes.forEach { it.consume() }
                }
            }
            // A positive startDist requires that two fingers were down at some point. The tap must
            // end within SUBTITLE_HOLD_MS of the first down.
            if (startDist > 0f && !moved && lastAt - first.uptimeMillis < SUBTITLE_HOLD_MS) sub.onTap()
        }
    }
