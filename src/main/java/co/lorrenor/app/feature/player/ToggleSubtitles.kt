package co.lorrenor.app.feature.player

/** Быстро вкл./выкл. субтитры (дуал-настройки не трогает). */
private suspend fun toggleSubtitles(store: PlayerSettingsStore) {
    // Only the enabled flag changes; the language and dual choice stay.
    store.update { it.copy(subtitlesEnabled = !it.subtitlesEnabled) }
}
