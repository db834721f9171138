package co.lorrenor.app.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Detaches the lifecycle listener when the effect leaves composition.
 */
class LifecycleListenerRemoval(private val exoInlined: ExoPlayer, private val listenerInlined: PlayerLifecycleListener) : DisposableEffectResult {
    override fun dispose() { exoInlined.removeListener(listenerInlined) }
}
