package co.lorrenor.app.designsystem.glass

/**
 * Did the glass renderer lose the frame?
 *
 * A single slow frame means nothing, so this looks at the last [window]
 * frames: a ring of flags, one per frame, and a running count of the slow
 * ones.
 */
internal class FrameLoad(
    private val window: Int = 120,
    private val limit: Int = 48,
) {
    /**
     * window must be above zero, since the index wraps with % window.
     */
    private val slow = BooleanArray(window)
    private var next = 0
    private var filled = 0
    private var count = 0

    /**
     * True once the ring is full and at least [limit] of the last [window]
     * frames were slow. The ring then resets, so a fresh window has to fill
     * before it can report again.
     */
    fun add(isSlow: Boolean): Boolean {
        // Once the ring is full, next points at the oldest frame, which is about to be
        // overwritten, so its flag leaves the count first.
        if (filled == window && slow[next]) count--
        slow[next] = isSlow
        if (isSlow) count++
        next = (next + 1) % window
        if (filled < window) filled++
        if (filled == window && count >= limit) {
            // With the defaults, 48 slow frames out of 120 (40%) report.
            reset()
            return true
        }
        return false
    }

    fun reset() {
        slow.fill(false)
        next = 0
        filled = 0
        count = 0
    }
}
