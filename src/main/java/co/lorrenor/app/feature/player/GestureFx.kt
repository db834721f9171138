package co.lorrenor.app.feature.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.roundToInt

/**
 * Shared state of the player's gesture layer: the seek target while
 * scrubbing ([scrubTarget]), double-tap bursts ([burst]), the gauge,
 * swipe hints ([showHint]) and subtitle adjustment
 * ([armSubtitle]/[releaseSubtitle]).
 */
class GestureFx {
  /** The pending seek target (-1 = none). */
  var scrubTarget by mutableLongStateOf(-1L)

  /** The live swipe offset in seconds (sign = direction). */
  var scrubDelta by mutableIntStateOf(0)

  /** Double-tap seek accumulator: direction (+1 forward / -1 back)
   *  and the summed seconds of chained taps in that direction. 0
   *  dir = idle. [burstKey] ticks per chained tap so the indicator
   *  restarts its animation. */
  var burstDir by mutableIntStateOf(0)
  /**
   * Only meaningful while burstDir is non-zero; this holds seconds, and the sign lives in
   * burstDir.
   */
  var burstSeconds by mutableIntStateOf(0)
  var burstKey by mutableLongStateOf(0L)

  /** The gauge kind (-1 = off) and its level. */
  var gaugeKind by mutableIntStateOf(-1)
  var gaugeLevel by mutableFloatStateOf(0f)

  /** The bounds of the rendered subtitle cues and the live line, read by
   *  [subtitleHit]; a blank line means there is nothing to hit. */
  var subtitleBounds: Rect? = null
  /**
   * These are plain fields, not Compose state, so updating them triggers no recomposition.
   */
  var subtitleText: String? = null

  /** True while a subtitle adjustment is in progress; see [armSubtitle]
   *  and [releaseSubtitle]. */
  var subAdjust by mutableStateOf(false)
    private set

  /** The size and bottom offset of the adjustment in progress. */
  var subSize by mutableFloatStateOf(0f)
  var subBottom by mutableFloatStateOf(0f)

  /** The cue snapshot adjustment holds stable; null when not adjusting.
   *  See [subAdjust]. */
  var subHeldText: String? by mutableStateOf(null)
    private set

  /** The (size, bottom) committed by the last [releaseSubtitle], or null. */
  var subPending: Pair<Int, Int>? by mutableStateOf(null)

  /** Hold-2× speed is engaged. */
  var speed2x by mutableStateOf(false)

  /** The current swipe/tap hint (or null) + a key bumping per
   *  [showHint] so the pill re-pops on repeats of the same hint. */
  var hint: String? by mutableStateOf(null)
  var hintKey by mutableLongStateOf(0L)

  /** True when [at], shifted by [areaOrigin], lands on the subtitle cues padded by
   *  [slop]. False when there are no bounds or the line is blank. */
  fun subtitleHit(at: Offset, slop: Float): Boolean {
    val b = subtitleBounds ?: return false
    if (subtitleText.isNullOrBlank()) return false
    val p = at + areaOrigin
    // Ranges are closed, so the edges count as hits. With left 100, right 200 and slop 16, x from
    // 84 to 216 hits.
    return p.x in (b.left - slop)..(b.right + slop) &&
      p.y in (b.top - slop)..(b.bottom + slop)
  }

  /** Begins a subtitle adjustment at the given size and bottom and holds
   *  the current cue text stable for its duration. */
  fun armSubtitle(size: Int, bottom: Int) {
    // Kept as floats while adjusting; rounding happens only on release.
    subSize = size.toFloat()
    subBottom = bottom.toFloat()
    // The snapshot is taken before subAdjust turns true, so the held text is in place when
    // observers see the adjustment.
    subHeldText = subtitleText
    subAdjust = true
  }

  /** Ends an adjustment: stores the rounded (size, bottom) in [subPending],
   *  releases the held text and returns the committed pair. */
  fun releaseSubtitle(): Pair<Int, Int> {
    // roundToInt rounds halves up, e.g. 17.5 to 18 and 17.4 to 17.
    val committed = subSize.roundToInt() to subBottom.roundToInt()
    // Stays set after release; nothing here clears it.
    subPending = committed
    subAdjust = false
    subHeldText = null
    return committed
  }

  /** Shows [text] in the hint slot and bumps [hintKey] so the pill
   *  re-pops even when the same text repeats. */
  fun showHint(text: String) {
    hint = text
    hintKey++
  }

  /** Accumulates a double-tap burst: same-direction taps chain by
   *  summing, a flip from the other side resets to this tap. */
  fun burst(forward: Boolean, seconds: Int) {
    val dir = if (forward) 1 else -1
    // An idle dir of 0 never matches, so the first tap starts fresh. Two forward taps of 10 give
    // 20; a back tap of 10 then gives 10 with dir -1.
    burstSeconds = if (dir == burstDir) burstSeconds + seconds else seconds
    burstDir = dir
    // Bumped on every tap, including a direction flip.
    burstKey++
  }

  /** Offset added to touch points in [subtitleHit] to bring them into the
   *  coordinates of [subtitleBounds]. */
  var areaOrigin = Offset.Zero
}
