package co.lorrenor.app.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Detaches the state listener when the effect leaves composition.
 */
class ExoListenerRemoval(private val exoInlined: ExoPlayer, private val listenerInlined: PlayerStateListener) : DisposableEffectResult {
    override fun dispose() { exoInlined.removeListener(listenerInlined) }
}
