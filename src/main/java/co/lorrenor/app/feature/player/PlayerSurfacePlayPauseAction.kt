package co.lorrenor.app.feature.player

import androidx.media3.exoplayer.ExoPlayer

internal class PlayerSurfacePlayPauseAction(private val exo: ExoPlayer) : () -> Unit {
    /**
     * Bound to one player; a different player needs a new action.
     */
    override fun invoke() = playPause(exo)
}
