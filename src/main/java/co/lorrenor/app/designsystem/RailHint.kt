package co.lorrenor.app.designsystem

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------------
// The hero "I'm scrollable" hint: one ripple marching through the visible cards.
//
// Contract, in priority order:
//   1. Zero movement without proof of more. A rail that doesn't scroll never moves.
//   2. Never while the user is — or has been — scrolling themselves.
//   3. Only when the rail enters from below. Never annoy.
//   4. Releases with zero translation residue.
// ---------------------------------------------------------------------------------

/**
 * Creates the hint, reads the animator kill-switch once, and marks the hint as
 * touched as soon as the rail is scrolled.
 */
@Composable
fun rememberRailHint(list: LazyListState): RailHintState {
    val hint = remember(list) { RailHintState(list) }
    val ctx = LocalContext.current
    val dir = LocalLayoutDirection.current

    // The curve's first lobe moves cards toward the start edge: left in LTR, right in RTL.
    hint.sign = if (dir == LayoutDirection.Rtl) 1f else -1f

    // Remembered without keys, so the animator scale is read once per instance; a failed read
    // counts as animations on.
    hint.off = remember {
        runCatching {
            Settings.Global.getFloat(
                ctx.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }

    // Any scroll this rail ever sees — grab, fling, ours or theirs — proves the hint's
    // point has been made. It's terminal for the instance.
    LaunchedEffect(list) {
        // Only the true edge is recorded, and touched is never reset, so one scroll silences the
        // hint for good.
        snapshotFlow { list.isScrollInProgress }.collect { if (it) hint.touched = true }
    }
    return hint
}

/**
 * On every layout, reads the rail's position and visible fraction in window coordinates
 * and starts the hint once the rail enters from below.
 */
fun Modifier.railHintWatch(hint: RailHintState): Modifier = composed {
    val scope = rememberCoroutineScope()
    val fire = remember(hint, scope) {
        { coords: LayoutCoordinates ->
            val h = coords.size.height.toFloat()
            if (h > 0f) {
                val top = coords.positionInWindow().y
                val visible = (coords.boundsInWindow().height / h).coerceIn(0f, 1f)
                // Uses the previous lastTop and wasIn, so it must run before either is updated
                // below.
                val firedN = RailHintState.entersFromBelow(top, hint.lastTop, visible, hint.wasIn)
                if (top != hint.lastTop) hint.lastTop = top
                // Same 60% threshold as the predicate, so the rail must drop below it before it
                // can fire again.
                hint.wasIn = visible >= 0.6f
                // The isRunning guard stops a later layout pass from restarting a ripple already
                // in flight.
                if (firedN && !hint.off && !hint.touched && !hint.clock.isRunning && hint.hasMore()) {
                    scope.launch {
                        hint.clock.snapTo(0f)
                        // Runs for TOTAL_MS (1090 ms) so the last staggered card finishes its full
                        // 820 ms curve.
                        hint.clock.animateTo(
                            RailHintState.TOTAL_MS,
                            tween(durationMillis = RailHintState.TOTAL_MS.toInt(), easing = LinearEasing),
                        )
                        // Returning to 0 makes railHintCard skip every card, leaving no
                        // translation behind.
                        hint.clock.snapTo(0f)
                    }
                }
            }
        }
    }
    // Runs after every layout, so position changes from outer scrolling re-check the predicate.
    onGloballyPositioned(fire)
}

/** Offsets a visible card along the hint curve while the clock runs; at rest it is untouched. */
fun Modifier.railHintCard(hint: RailHintState, index: Int): Modifier = graphicsLayer {
    val t = hint.clock.value
    if (t > 0f) {
        // Index relative to the first visible item, so the ripple always starts at the leftmost
        // visible card.
        val i = index - hint.list.firstVisibleItemIndex
        if (i in 0 until RailHintState.CARDS) {
            // Card i starts i*45 ms late; at t = 300, card 2 is at (300 - 90) / 820 ≈ 0.26 of its
            // curve.
            translationX = RailHintState.curve((t - i * RailHintState.STAGGER_MS) / RailHintState.DURATION_MS) * 12.dp.toPx() * hint.sign
        }
    }
}
