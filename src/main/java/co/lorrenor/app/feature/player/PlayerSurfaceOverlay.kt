package co.lorrenor.app.feature.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer

import co.lorrenor.app.ui.PlayerUiState

/** The PlayerSurface overlay block — buffering / lens spinner, the external gesture
 *  overlays, and the auto-hiding chrome. */
internal class PlayerSurfaceOverlay(
    private val gfx: GestureFx,
    private val showBuffer: MutableState<Boolean>,
    private val ended: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val errored: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
    private val muted: Boolean,
    private val settings: PlayerSettings,
    private val ready: PlayerUiState.Ready,
    private val fullscreen: Boolean,
    private val exo: ExoPlayer,
    private val qualityOptions: List<QualityOption>,
    private val quality: QualityOption,
    private val onQuality: (QualityOption) -> Unit,
    private val onToggleMute: () -> Unit,
    private val onToggleSubtitle: () -> Unit,
    private val onToggleFullscreen: () -> Unit,
    private val onSettingsChange: (PlayerSettings) -> Unit,
    private val onSubtitleChoice: (String) -> Unit,
    private val hasDub: Boolean, private val audioMode: String?, private val onAudioChoice: (String) -> Unit,
    private val onSubtitleBoth: () -> Unit,
    private val position: MutableLongState,
    private val duration: MutableLongState,
) {
    /**
     * A buffering spinner takes precedence over the paused lens. Neither shows once playback has
     * ended, and the lens also stays hidden after an error.
     */
    val BufferingOverlay = @Composable {
        when {
            showBuffer.value && !ended.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LoaderRing() }
            // The lens shows only when playback is stopped with no buffering, end or error to
            // explain it.
            !isPlaying.value && !ended.value && !errored.value ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // resting state: a static lens while paused
                    GlassLensStatic()
                }
        }
    }

    /**
     * Gesture feedback is drawn from the same GestureFx instance that is passed to the controls as
     * gesture.
     */
    val ExternalOverlays = @Composable {
        GestureOverlays(gfx)
    }

    val Chrome = @Composable {
        // Ended and errored hide the controls even when controlsVisible is true, and the change
        // fades rather than cutting.
        AnimatedVisibility(visible = controlsVisible.value && !ended.value && !errored.value, enter = fadeIn(), exit = fadeOut()) {
            PlayerSurfaceControls(
                showSettings = showSettings,
                muted = muted,
                settings = settings,
                ready = ready,
                fullscreen = fullscreen,
                exo = exo,
                qualityOptions = qualityOptions,
                quality = quality,
                onQuality = onQuality,
                onToggleMute = onToggleMute,
                onToggleSubtitle = onToggleSubtitle,
                onToggleFullscreen = onToggleFullscreen,
                onSettingsChange = onSettingsChange,
                gesture = gfx,
                onSubtitleGroup = onSubtitleChoice,
                hasDub = hasDub,
                audioMode = audioMode,
                onAudioChoice = onAudioChoice,
                onSubtitleBoth = onSubtitleBoth,
                isPlaying = isPlaying,
                position = position,
                duration = duration,
            )
        }
    }

    // Spinner or lens first, then the gesture overlays, then the chrome on top.
    @Composable
    operator fun invoke() {
        // The call order sets the stacking: spinner or lens first, then the gesture overlays, then
        // the chrome.
        BufferingOverlay()
        ExternalOverlays()
        Chrome()
    }
}
