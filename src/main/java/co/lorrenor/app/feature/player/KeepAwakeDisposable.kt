package co.lorrenor.app.feature.player

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class KeepAwakeDisposable(
    private val exo: ExoPlayer,
    private val listener: KeepAwakeListener,
    private val window: Window,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener goes first so a late callback cannot turn keep-awake back on.
        exo.removeListener(listener)
        keepAwake(window, false)
    }
}
