package co.lorrenor.app.feature.player

import androidx.compose.runtime.DisposableEffectResult

private class VolumeBoostReleaser(private val boost: VolumeBoost) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        boost.release()
    }
}
