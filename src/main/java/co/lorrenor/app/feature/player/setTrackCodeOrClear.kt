package co.lorrenor.app.feature.player

internal suspend fun setTrackCodeOrClear(store: PlayerSettingsStore, code: String?) {
    store.update { settings ->
        if (code == null) {
            // Null only turns subtitles off; the previous track stays stored.
            settings.copy(subtitlesEnabled = false)
        } else {
            settings.copy(trackLang = code, trackName = "", subtitlesEnabled = true)
        }
    }
}
