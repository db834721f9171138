package co.lorrenor.app.feature.player

import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

/** Re-applies a manually chosen quality whenever the track set changes. */
internal class PartyQualityListener(
    private val surface: PartySurfaceState,
    private val exo: ExoPlayer,
) : Player.Listener {

    /**
     * On every track change a non-auto quality is locked again so the manual choice holds; auto is
     * left to the player.
     */
    override fun onTracksChanged(tracks: Tracks) {
        if (!surface.quality.isAuto) {
            PlayerQuality.lockTo(exo, surface.quality)
        }
    }
}
