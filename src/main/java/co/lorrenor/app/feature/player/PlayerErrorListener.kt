/*
 * Reacts to any player error by setting the shared Compose state useLocal to false, so Compose
 * code reading it sees the change.
 */
package co.lorrenor.app.feature.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

private class PlayerErrorListener(
    private val useLocal: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // Writes only while the flag is still true, and treats every error alike.
        if (useLocal.value) useLocal.value = false
    }
}
