package co.lorrenor.app.feature.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

import co.lorrenor.app.ui.PlayerUiState

/**
 * Reading isPlaying, position and duration here means every change to them recomposes this whole
 * function, not just the control bar.
 */
@Composable
internal fun AnimatedVisibilityScope.PlayerSurfaceContent(
    showSettings: MutableState<Boolean>,
    muted: Boolean,
    settings: PlayerSettings,
    ready: PlayerUiState.Ready,
    fullscreen: Boolean,
    exo: ExoPlayer,
    qualityOptions: List<QualityOption>,
    quality: QualityOption,
    onQuality: (QualityOption) -> Unit,
    onToggleMute: () -> Unit,
    onToggleSubtitle: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onSettingsChange: (PlayerSettings) -> Unit,
    gfx: GestureFx,
    onSubtitleChoice: (String?) -> Unit,
    hasDub: Boolean,
    audioMode: String,
    onAudioChoice: (String) -> Unit,
    onSubtitleBoth: () -> Unit,
    isPlaying: MutableState<Boolean>,
    position: MutableLongState,
    duration: MutableLongState,
) {
    Box(Modifier.fillMaxSize()) {
        Box(Modifier.align(Alignment.TopStart).padding(8.dp)) {
            // Remembered with no keys, so the lambda keeps the showSettings state from the first
            // composition and GearButton gets the same instance on every pass.
            GearButton(remember { { showSettings.value = true } })
        }
        Box(Modifier.align(Alignment.BottomCenter)) {
            // Cycles the video fit mode and shows the matching gesture feedback.
            val onCycleFit: () -> Unit = remember(settings, onSettingsChange, gfx) {
                { cycleVideoFit(settings, onSettingsChange, gfx) }
            }
            // Keyed on exo so a replaced player gets fresh callbacks instead of ones bound to the
            // old instance.
            val onPlayPause: () -> Unit = remember(exo) { exo::togglePlayPause }
            val onSeek: (Long) -> Unit = remember(exo) { { ms: Long -> exo.seekTo(ms) } }
            // Recomputed only when the text track list changes, not on every position update.
            val subtitleLangs = remember(ready.textTracks) { subtitleLanguages(ready.textTracks) }
            // The second subtitle language is derived from the same primary choice passed just
            // above, so the two stay consistent.
            WatchControlBar(
                isPlaying.value,
                position.longValue,
                duration.longValue,
                muted,
                settings.subtitlesEnabled,
                ready.textTracks.isNotEmpty(),
                fullscreen,
                settings.videoFit,
                PlayerQuality.activeLabel(exo.currentTracks, qualityOptions, quality),
                qualityOptions,
                onQuality,
                onToggleMute,
                onToggleSubtitle,
                onToggleFullscreen,
                onCycleFit,
                onPlayPause,
                onSeek,
                subtitleLangs,
                chooseSubtitleLang(ready.textTracks, settings.subtitleLang),
                onSubtitleChoice,
                hasDub,
                audioMode,
                onAudioChoice,
                secondSubtitleLang = secondSubtitleLang(
                    ready.textTracks,
                    chooseSubtitleLang(ready.textTracks, settings.subtitleLang),
                    settings.subtitleDual,
                ),
                onSubtitleBoth = onSubtitleBoth,
            )
        }
    }
}
