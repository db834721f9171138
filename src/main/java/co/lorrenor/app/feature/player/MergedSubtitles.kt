package co.lorrenor.app.feature.player

import co.lorrenor.app.feature.offline.SavedTitle
import co.lorrenor.app.ui.PlayerUiState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Читает основную (и при включённом дуале — вторую) дорожку субтитров и склеивает их по таймкодам.
 */
private suspend fun mergedSubtitles(
    saved: SavedTitle,
    scope: CoroutineScope,
    subLang: String,
    ready: PlayerUiState.Ready,
    settings: PlayerSettings,
): List<VttCue> {
    val primary = readSubtitles(saved, scope, subLang)
    val second = secondSubtitleLang(ready.textTracks, subLang, settings.subtitleDual)
    // Blank means there is no second track, so only the primary track is read and returned
    // unchanged.
    if (second.isBlank()) return primary
    // The second track is read only after the primary one.
    return mergeDual(primary, readSubtitles(saved, scope, second), firstOnTop(subLang, second, settings.subtitleOrder))
}

/** The downloaded subtitle of [lang] for [saved], read off the main thread as a child of the
 *  screen's [scope] (so leaving cancels it); no track, no file or a bad file all give no cues. */
internal suspend fun readSubtitles(saved: SavedTitle, scope: CoroutineScope, lang: String): List<VttCue> =
    scope.async(Dispatchers.IO) {
        val file = saved.subtitles.firstOrNull { it.lang == lang }?.file ?: return@async emptyList()
        parseVttFile(File(file))
    }.await()
