/*
 * Ties the screen-on window flag to playback: the listener passes each playing-state change to
 * keepAwake, which sets or clears the flag.
 */
package co.lorrenor.app.feature.player

import android.view.Window
import android.view.WindowManager
import androidx.media3.common.Player

/** Держит экран включённым, пока идёт воспроизведение. */
internal class KeepAwakeListener(
    private val window: Window?,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        keepAwake(window, isPlaying)
    }
}

internal fun keepAwake(
    window: Window?,
    on: Boolean,
) {
    // A null window makes both branches no-ops.
    if (on) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
