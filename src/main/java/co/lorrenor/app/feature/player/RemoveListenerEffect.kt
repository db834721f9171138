package co.lorrenor.app.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class RemoveListenerEffect(
    private val exo: ExoPlayer?,
    private val listener: LocalFallbackListener,
) : DisposableEffectResult {
    /**
     * Detaches the fallback listener only; the player is not released here.
     */
    override fun dispose() {
        exo?.removeListener(listener)
    }
}
