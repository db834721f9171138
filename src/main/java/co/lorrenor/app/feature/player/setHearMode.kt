package co.lorrenor.app.feature.player

internal suspend fun setHearMode(store: PlayerSettingsStore, mode: String) {
    // The mode string is stored exactly as given, with no validation.
    store.update { it.copy(hearMode = mode) }
}
