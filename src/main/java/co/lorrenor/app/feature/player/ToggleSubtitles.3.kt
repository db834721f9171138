package co.lorrenor.app.feature.player

/** Subtitles on/off. */
private suspend fun toggleSubtitles(store: PlayerSettingsStore) {
    // Flips the stored value inside update, not one read earlier.
    store.update { it.copy(subtitlesEnabled = !it.subtitlesEnabled) }
}
