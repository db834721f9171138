package co.lorrenor.app.feature.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Mutable session state for the player surface.
 * Only [muted], [localPause], [quality] and [cues] are observable Compose state.
 */
class PartySurfaceState {
    /**
     * These plain fields are not snapshot state, so writing them never triggers recomposition.
     */
    var trim = 0                                  // local playback-rate trim
    var chase = 0                                 // post-seek catch-up counter
    var loadLatMs = 1_000L                        // estimated apply latency
    var muted by mutableStateOf(false)
    var localPause by mutableStateOf(false)       // mirrors "I paused" for the surface
    var quality by mutableStateOf(QualityOption.Auto)

    // Seek / landing / starvation timestamps; -1_000_000 means "long ago".
    var seekAt = 0L
    /**
     * At -1_000_000 ms, any elapsed time measured from these stays large until a real event is
     * recorded.
     */
    var landedAt = -1_000_000L
    var oobLandedAt = -1_000_000L
    var starvedAt = -1_000_000L

    var seekGuardUntil = 0L

    var seekPending = false

    // Seat hysteresis counter and the time it started.
    var seatOk = 0
    var seatSince = 0L

    var holdUntil = 0L

    var rateChangedAt = 0L

    // Subtitle cues.
    var cues by mutableStateOf(emptyList<VttCue>())
}
