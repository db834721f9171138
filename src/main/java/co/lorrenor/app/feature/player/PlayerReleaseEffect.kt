package co.lorrenor.app.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Compose [DisposableEffect][androidx.compose.runtime.DisposableEffect]
 * onDispose: releases the player.
 */
internal class PlayerReleaseEffect(
    private val exo: ExoPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null player skips release; once released, the player must not be used again.
        exo?.release()
    }
}
