package co.lorrenor.app.feature.player

import androidx.compose.runtime.DisposableEffectResult

/**
 * Compose [DisposableEffect][androidx.compose.runtime.DisposableEffect]
 * onDispose: releases the volume boost.
 */
internal class VolumeBoostRelease(
    private val boost: VolumeBoost,
) : DisposableEffectResult {
    /**
     * Compose runs this when the effect leaves composition or its keys change.
     */
    override fun dispose() = boost.release()
}
