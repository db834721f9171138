package co.lorrenor.app.data

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * App-wide session status — displacement and expiry — as observable state.
 */
object SessionSignals {
    /** Present after displacement; reset by [clear]. */
    val displaced = MutableStateFlow<SessionConflict?>(null)

    /** Expiry counter. */
    val expired = MutableStateFlow(0)

    /**
     * Resets only displaced; expired keeps its current count.
     */
    fun clear() {
        displaced.value = null
    }
}
