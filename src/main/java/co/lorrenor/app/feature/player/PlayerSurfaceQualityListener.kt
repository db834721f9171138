/*
 * Reapplies the quality held in a Compose State to an ExoPlayer on each track change, reading that
 * State each time.
 */
package co.lorrenor.app.feature.player

import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

/** Re-pins a pinned quality rung whenever the track mix changes. */
class PlayerSurfaceQualityListener(
    private val exo: ExoPlayer,
    private val lockedQuality: State<QualityOption>,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        // An Auto option leaves track selection untouched.
        if (!lockedQuality.value.isAuto) {
            PlayerQuality.lockTo(exo, lockedQuality.value)
        }
    }
}
