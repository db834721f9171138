/*
 * Copies ExoPlayer events into Compose state: playing, buffering and ended flags, a first-frame
 * counter, and an error flag set only when the recovery helper rejects an error; the ready state
 * notifies that helper.
 */
package co.lorrenor.app.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerStateListener(private val isPlaying: MutableState<Boolean>, private val recovery: PlaybackRecovery, private val buffering: MutableState<Boolean>, private val ended: MutableState<Boolean>, private val frameTick: MutableIntState, private val exo: ExoPlayer, private val errored: MutableState<Boolean>) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) { isPlaying.value = playing }
    override fun onPlaybackStateChanged(state: Int) {
        // Recomputed on each state change, so leaving buffering or ended clears these flags.
        buffering.value = state == Player.STATE_BUFFERING
        ended.value = state == Player.STATE_ENDED
        if (state == Player.STATE_READY) recovery.onReady()
    }
    override fun onRenderedFirstFrame() {
        // Counting, not a flag, makes every new first frame a distinct value that observers
        // notice.
        frameTick.intValue = frameTick.intValue + 1
    }
    override fun onPlayerError(error: PlaybackException) {
        if (!recovery.onError(exo.recoverable(), isSessionGone(error))) errored.value = true
    }
}
