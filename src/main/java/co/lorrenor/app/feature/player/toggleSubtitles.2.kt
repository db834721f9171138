package co.lorrenor.app.feature.player

internal suspend fun toggleSubtitles(store: PlayerSettingsStore) {
    // The flip uses the settings that update supplies, not an earlier read.
    store.update { settings -> settings.copy(subtitlesEnabled = !settings.subtitlesEnabled) }
}
