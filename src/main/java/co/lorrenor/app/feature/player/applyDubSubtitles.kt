package co.lorrenor.app.feature.player

/**
 * Replaces the stored settings with [settings]. Must be called from a
 * coroutine. In dub mode, the current subtitles toggle is kept.
 */
internal suspend fun applyDubSubtitles(
    store: PlayerSettingsStore,
    dub: Boolean,
    settings: PlayerSettings,
) {
    // Outside dub mode every field is replaced, including the subtitles toggle.
    store.update { current ->
        if (dub) settings.copy(subtitlesEnabled = current.subtitlesEnabled) else settings
    }
}
