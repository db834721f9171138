package co.lorrenor.app.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.lazy.LazyListState

/**
 * The hero "I'm scrollable" hint: one ripple marching through the visible cards.
 *
 * Contract, in priority order:
 *   1. Zero movement without proof of more. A rail that doesn't scroll never moves.
 *   2. Never while the user is — or has been — scrolling themselves.
 *   3. Only when the rail enters from below. Never annoy.
 *   4. Releases with zero translation residue.
 */
class RailHintState internal constructor(internal val list: LazyListState) {
    internal val clock = Animatable(0f)
    internal var off = false
    internal var touched = false
    internal var wasIn = false
    internal var sign = 1f
    /**
     * NaN until the first layout, and the predicate rejects NaN, so the first pass never fires.
     */
    internal var lastTop = Float.NaN

    /**
     * Scrollable in either direction counts as proof of more.
     */
    internal fun hasMore(): Boolean = list.canScrollForward || list.canScrollBackward

    companion object {
        const val CARDS = 7
        const val DURATION_MS = 820f
        const val STAGGER_MS = 45f
        /**
         * 820 + 6 * 45 = 1090 ms.
         */
        const val TOTAL_MS = DURATION_MS + (CARDS - 1) * STAGGER_MS
        const val AMP_DP = 12f

        /** Displacement over progress: out to 1, back past zero to -0.35, then settles at 0. */
        fun curve(p: Float): Float =
            when {
                // Cards that haven't started or have finished sit exactly at rest.
                p <= 0f || p >= 1f -> 0f
                p < 0.32f -> FastOutSlowInEasing.transform(p / 0.32f)
                // At p = 0.66 this reaches 1 - 1.35 = -0.35, matching where the last segment
                // begins.
                p < 0.66f -> 1f - FastOutSlowInEasing.transform((p - 0.32f) / 0.34f) * 1.35f
                else -> (1f - FastOutSlowInEasing.transform((p - 0.66f) / 0.34f)) * -0.35f
            }

        /**
         * Reveal predicate: moving UP (top decreasing from a known previous top), at
         * least 60% visible now, and not already at least 60% visible on the last pass.
         */
        fun entersFromBelow(top: Float, lastTop: Float, visible: Float, wasIn: Boolean): Boolean =
            !wasIn && visible >= 0.6f && top > 0f && !lastTop.isNaN() && top < lastTop
    }
}
