package co.lorrenor.app.feature.player

import android.view.Window
import androidx.media3.common.Player

/** keepAwake tracks isPlaying only. */
internal class KeepAwakeListener(private val window: Window?) : Player.Listener {
    /**
     * Paused, buffering and ended all report not playing, letting the screen sleep.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) = keepAwake(window, isPlaying)
}
