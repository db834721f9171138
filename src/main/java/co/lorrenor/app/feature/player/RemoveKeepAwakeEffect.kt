package co.lorrenor.app.feature.player

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class RemoveKeepAwakeEffect(
    private val exo: ExoPlayer?,
    private val listener: KeepAwakeListener,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the listener first stops a late callback from re-enabling keep-awake.
        exo?.removeListener(listener)
        keepAwake(window, false)
    }
}
