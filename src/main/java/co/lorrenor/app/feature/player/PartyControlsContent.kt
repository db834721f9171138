package co.lorrenor.app.feature.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer
import co.lorrenor.app.ui.PartyRoomViewModel
import co.lorrenor.app.ui.PlayerUiState

private class PartyControlsContent(
    private val scope: BoxScope,
    private val surface: PartySurfaceState,
    private val settings: PlayerSettings,
    private val ready: PlayerUiState.Ready,
    private val player: ExoPlayer,
    private val qualityOptions: List<QualityOption>,
    private val fullscreen: Boolean,
    private val onToggleSubtitle: () -> Unit,
    private val onToggleFullscreen: () -> Unit,
    private val onSettingsChange: (PlayerSettings) -> Unit,
    private val gfx: GestureFx,
    private val isHost: Boolean,
    private val roomVm: PartyRoomViewModel,
    private val onSubtitleChoice: (String?) -> Unit,
    private val hasDub: Boolean,
    private val audioMode: String,
    private val onAudioChoice: (String) -> Unit,
    private val dubNote: String,
    private val onSubtitleBoth: () -> Unit,
    private val isPlayingState: MutableState<Boolean>,
    private val positionState: MutableLongState,
    private val durationState: MutableLongState,
) {
    @Composable
    operator fun invoke() {
        // Modifier.align is a BoxScope extension, so it is resolved through the captured scope to
        // pin the bar to the bottom center.
        Box(modifier = with(scope) { Modifier.align(Alignment.BottomCenter) }) {
                    val isPlaying by isPlayingState
                    val position by positionState
                    val duration by durationState
                    val muted = surface.muted
                    val subtitlesEnabled = settings.subtitlesEnabled
                    val hasTextTracks = ready.textTracks.isNotEmpty()
                    val videoFit = settings.videoFit
                    // Read straight from the player rather than from Compose state, so this alone
                    // does not trigger recomposition; the label refreshes when other state
                    // changes.
                    val currentTracks = player.currentTracks
                    val qualityLabel = PlayerQuality.activeLabel(currentTracks, qualityOptions, surface.quality)
                    val subtitleLangs = remember(ready.textTracks) { subtitleLanguages(ready.textTracks) }
                    val subtitleLang = chooseSubtitleLang(ready.textTracks, settings.subtitleLang)
                    val secondSubtitle =
                        secondSubtitleLang(ready.textTracks, chooseSubtitleLang(ready.textTracks, settings.subtitleLang), settings.subtitleDual)
                    // Keyed on surface and player so the callback never writes to a replaced
                    // instance.
                    val onQualityChoice = remember(surface, player) {
                        { quality: QualityOption ->
                            surface.quality = quality
                            PlayerQuality.lockTo(player, quality)
                        }
                    }
                    val onToggleMute = remember(surface, player) {
                        {
                            // The flag flips first and the volume follows it: muted gives 0f,
                            // unmuted gives full 1f rather than any earlier level.
                            surface.muted = !surface.muted
                            player.volume = if (surface.muted) 0f else 1f
                        }
                    }
                    // Any change to settings, the callback or gfx rebuilds the action, so it never
                    // applies outdated settings.
                    val onSettings = remember(settings, onSettingsChange, gfx) {
                        settingsAction(settings, onSettingsChange, gfx)
                    }
                    val onPlayPause = remember(isHost, roomVm, player, surface, settings) {
                        {
                            togglePlayback(isHost, player, roomVm, surface, settings)
                        }
                    }
                    // For guests this callback does nothing, because seekFromSlider acts only for
                    // the host.
                    val onSeek = remember(isHost, roomVm, surface, player, settings) {
                        { target: Long ->
                            seekFromSlider(isHost, player, roomVm, surface, settings, target)
                        }
                    }
                    WatchControlBar(
                        isPlaying = isPlaying,
                        position = position,
                        duration = duration,
                        muted = muted,
                        subtitlesEnabled = subtitlesEnabled,
                        hasTextTracks = hasTextTracks,
                        fullscreen = fullscreen,
                        videoFit = videoFit,
                        qualityLabel = qualityLabel,
                        qualityOptions = qualityOptions,
                        onQualityChoice = onQualityChoice,
                        onToggleMute = onToggleMute,
                        onToggleSubtitle = onToggleSubtitle,
                        onToggleFullscreen = onToggleFullscreen,
                        onCycleFit = onSettings,
                        onPlayPause = onPlayPause,
                        onSeek = onSeek,
                        subtitleLanguages = subtitleLangs,
                        activeSubtitleLang = subtitleLang,
                        onSubtitleChoice = onSubtitleChoice,
                        hasDub = hasDub,
                        audioMode = audioMode,
                        onAudioChoice = onAudioChoice,
                        dubNote = dubNote,
                        secondSubtitleLang = secondSubtitle,
                        onSubtitleBoth = onSubtitleBoth,
                    )
                }
    }

    /**
     * The host toggles real playback. A guest can only pause locally or resync, and cannot resume
     * while the room is predicted paused.
     */
    private fun togglePlayback(
        isHost: Boolean,
        player: ExoPlayer,
        roomVm: PartyRoomViewModel,
        surface: PartySurfaceState,
        settings: PlayerSettings,
    ) {
        if (isHost) {
            // Runs on every host press, before the player's play state is changed.
            takeOver(isHost, roomVm, player, surface, settings)
            // Toggles on playWhenReady, not isPlaying, so pressing during buffering pauses instead
            // of asking to play again.
            if (player.playWhenReady) player.pause() else player.play()
        } else if (roomVm.predictStatus == "paused") {
            // The guest's player is left untouched; only a toast is shown.
            roomVm.toast = "میزبان پخش را موقتاً متوقف کرده است؛ تا ادامهٔ میزبان صبر کنید."
        } else {
            // Guests pause only locally; pressing again resyncs to the host.
            if (surface.localPause) {
                resyncNow(surface, player, roomVm)
            } else {
                // The flag is set before pausing so the next press takes the resync branch.
                surface.localPause = true
                player.pause()
            }
        }
    }

    /**
     * Seeks only for the host; a guest's slider drag leaves the player where it is.
     */
    private fun seekFromSlider(
        isHost: Boolean,
        player: ExoPlayer,
        roomVm: PartyRoomViewModel,
        surface: PartySurfaceState,
        settings: PlayerSettings,
        target: Long,
    ) {
        if (isHost) {
            // Called before seekTo, so it always precedes the position change.
            seat(isHost, roomVm, surface, player, settings)
            player.seekTo(target)
        }
    }

}
