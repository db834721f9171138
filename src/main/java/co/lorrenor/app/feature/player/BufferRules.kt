/*
 * Maps playback conditions to a forward buffer size in seconds. It holds a segment-based settle
 * size, then grows in steps with play time until it reaches a cap set by stability and data
 * limits. The back buffer is always BACK_S.
 */
package co.lorrenor.app.feature.player

import kotlin.math.min
import kotlin.math.roundToInt

object BufferRules {

    const val BACK_S = 60
    private const val CRUISE = 90
    private const val CRUISE_UNSTEADY = 150
    private const val STEP_EVERY_S = 10
    private const val SETTLE_MIN = 16
    private const val SETTLE_MAX = 30
    private const val DWELL_S = 12
    private const val HOP_DWELL_S = 20

    data class Input(
        val playedSinceSeekS: Double,
        val seeksRecent: Int = 0,
        val segmentS: Double = 12.0,
        val stallsRecent: Int = 0,
        val bandwidthRatio: Double = 0.0,
        val saveData: Boolean = false,
        val metered: Boolean = false,
    )

    data class Decision(
        val mode: String,
        val forwardS: Int,
        val backS: Int,
    )

    fun decide(i: Input): Decision {
        /**
         * Twice the segment length, clamped: 12 s gives 24, 4 s gives 16, 22 s gives 30.
         */
        val seg = Math.round(i.segmentS.coerceIn(4.0, 22.0) * 2).toInt().coerceIn(SETTLE_MIN, SETTLE_MAX)

        /**
         * Unknown bandwidth (0) counts as steady; a known ratio below 1.4 does not.
         */
        val steady = i.stallsRecent <= 0 && !(i.bandwidthRatio > 0 && i.bandwidthRatio < 1.4)
        var cap = if (steady) CRUISE else CRUISE_UNSTEADY
        if (i.saveData) cap = minOf(cap, 45) else if (i.metered) cap = minOf(cap, 60)
        // A tight data cap never shrinks below the segment-aware floor.
        cap = maxOf(cap, seg)

        val dwell = if (i.seeksRecent >= 2) HOP_DWELL_S else DWELL_S
        val played = maxOf(0.0, i.playedSinceSeekS)
        if (played < dwell) return Decision("settle", seg, BACK_S)

        /**
         * With cap 90, seg 24 and 35 s played, earn is 3 and span is 23, so forward is min(90, 93)
         * = 90 and the mode is cruise.
         */
        val earn = 1 + ((played - dwell) / STEP_EVERY_S).toInt()
        val span = maxOf(15, (cap / 4.0).roundToInt())
        val forward = min(cap, seg + earn * span)
        return Decision(if (forward >= cap) "cruise" else "grow", forward, BACK_S)
    }
}
