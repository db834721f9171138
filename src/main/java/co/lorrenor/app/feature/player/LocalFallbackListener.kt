package co.lorrenor.app.feature.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Local playback failed → remember the current position and switch local
 *  playback off, so playback can take over from that position. */
internal class LocalFallbackListener(
    private val player: ExoPlayer?,
    private val useLocal: MutableState<Boolean>,
    private val takeOverAtMs: MutableLongState,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // Only an error while local playback is on records a position; later errors change
        // nothing.
        if (!useLocal.value) return
        player?.let {
            // The position is set before useLocal flips, so whatever reacts to the flip already
            // sees it.
            takeOverAtMs.longValue = it.currentPosition
            useLocal.value = false
        }
    }
}
