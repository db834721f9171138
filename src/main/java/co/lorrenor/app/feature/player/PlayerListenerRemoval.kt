package co.lorrenor.app.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Compose [DisposableEffect][androidx.compose.runtime.DisposableEffect]
 * onDispose: removes the party-room listener.
 */
internal class PlayerListenerRemoval(
    private val exo: ExoPlayer?,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        // Removal needs the same listener instance that was added; a null player skips removal.
        exo?.removeListener(listener)
    }
}
