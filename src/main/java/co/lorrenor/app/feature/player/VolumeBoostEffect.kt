package co.lorrenor.app.feature.player

import androidx.compose.runtime.DisposableEffectResult

private class VolumeBoostEffect(private val boost: VolumeBoost) : DisposableEffectResult {
    /**
     * Frees the boost whenever the effect leaves composition or is restarted.
     */
    override fun dispose() {
        boost.release()
    }
}
