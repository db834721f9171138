package co.lorrenor.app.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class ExoReleaseEffect(private val exo: ExoPlayer?) : DisposableEffectResult {
    /**
     * Releases the player on dispose; a null player makes this a no-op.
     */
    override fun dispose() {
        exo?.release()
    }
}
