package co.lorrenor.app.feature.player

import androidx.media3.exoplayer.ExoPlayer

/**
 * Wraps playPause as a plain no-argument callback that holds only the player.
 */
internal class PlayPauseFunction(private val exo: ExoPlayer) : Function0<Unit> {
    override fun invoke() { playPause(exo) }
}
