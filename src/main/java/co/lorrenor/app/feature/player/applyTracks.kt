package co.lorrenor.app.feature.player

import co.lorrenor.app.data.TextTrack

/**
 * Applies [tracks] to the stored settings. Must be called from a coroutine.
 * In dub mode, the current subtitles toggle is kept.
 */
internal suspend fun applyTracks(
    store: PlayerSettingsStore,
    tracks: List<TextTrack>,
    inDub: Boolean,
) {
    store.update { current ->
        val next = withBoth(current, tracks)
        // withBoth may change the toggle, so in dub mode it comes from current settings.
        if (inDub) next.copy(subtitlesEnabled = current.subtitlesEnabled) else next
    }
}
