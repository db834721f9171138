/*
 * Bridges ExoPlayer events into caller-owned Compose state and, for a seated host, into room sync
 * calls. Play-state changes and seeks send the position in seconds, a playing flag and the speed
 * to hostSync. A pause caused by buffering instead hands the view model lambdas so it can re-check
 * the player later. Buffering, duration and a first-frame counter are written to mutable states
 * shared with whoever built the listener.
 */
package co.lorrenor.app.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import co.lorrenor.app.ui.PartyRoomViewModel

import kotlin.ranges.coerceAtLeast

/** Party-room player listener — a seated host reports play state and seeks via [PartyRoomViewModel.hostSync]. */
internal class PartyPlayerListener(
    private val isHost: Boolean,
    private val roomVm: PartyRoomViewModel,
    private val exo: ExoPlayer,
    private val isPlayingState: MutableState<Boolean>,
    private val bufferingState: MutableState<Boolean>,
    private val durationState: MutableLongState,
    private val frameTickState: MutableIntState,
) : Player.Listener {

    override fun onIsPlayingChanged(newIsPlaying: Boolean) {
        isPlayingState.value = newIsPlaying
        if (isHost && roomVm.hostSeated) {
            // Stopped only because it is buffering while still meant to play: arm the stall handler instead of syncing.
            if (!newIsPlaying && exo.playWhenReady && exo.playbackState == 2) {
                // The lambdas read the player when called, so each call sees the current buffering
                // flag, position and speed, not values captured now.
                roomVm.armHostStall(
                    { exo.playWhenReady && exo.playbackState == 2 },
                    { exo.currentPosition / 1000.0 },
                    { exo.playbackParameters.speed.toDouble() },
                )
            } else {
                // Position goes from milliseconds to seconds, e.g. 90500 becomes 90.5.
                roomVm.hostSync(
                    exo.currentPosition / 1000.0,
                    newIsPlaying,
                    exo.playbackParameters.speed.toDouble()
                )
            }
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Only state 2, buffering, sets the flag; any other state clears it.
        bufferingState.value = state == 2
        if (state == 3) {
            // Duration is read only at state 3, ready; a negative unknown duration is clamped to
            // 0.
            durationState.longValue = exo.duration.coerceAtLeast(0L)
        }
    }

    override fun onRenderedFirstFrame() {
        // Bumping the counter on each first frame gives observers a changed value to react to.
        val nseq = frameTickState.intValue + 1
        frameTickState.intValue = nseq
    }

    override fun onPositionDiscontinuity(
        old: Player.PositionInfo,
        new: Player.PositionInfo,
        reason: Int
    ) {
        // Only reason 1, a seek, is synced; other discontinuities are ignored.
        if (isHost && roomVm.hostSeated && reason == 1) {
            roomVm.hostSync(exo.currentPosition / 1000.0, exo.playWhenReady, exo.playbackParameters.speed.toDouble())
        }
    }
}
