package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/**
 * The clocks of the intro: [now] is the running time, [exitAt] the time the
 * exit began, negative while it hasn't.
 */
internal class IntroClock {
    val now = mutableFloatStateOf(0f)
    /**
     * Negative means the exit hasn't begun; exit() returns 0 until then.
     */
    val exitAt = mutableFloatStateOf(-1f)

    /** Where the mark lands on exit; null until known. */
    var start by mutableStateOf<MarkPlace?>(null)

    /** Screen offset the intro is placed from. */
    var origin = Offset.Zero

    /** Progress of the exit: 0 until it starts, then eased up to 1. */
    fun exit(): Float {
        val t = exitAt.floatValue
        if (t < 0f) return 0f
        // The exit lasts 220 units of now: 110 after exitAt gives ease(0.5).
        return ease(((now.floatValue - t) / 220f).coerceIn(0f, 1f))
    }
}
