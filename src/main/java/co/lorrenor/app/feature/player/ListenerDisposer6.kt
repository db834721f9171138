package co.lorrenor.app.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private class ListenerDisposer6(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    /**
     * Detaches the listener when the effect leaves composition, so callbacks stop arriving.
     */
    override fun dispose() {
        player.removeListener(listener)
    }
}
