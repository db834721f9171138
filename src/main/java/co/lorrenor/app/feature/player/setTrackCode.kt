package co.lorrenor.app.feature.player

internal suspend fun setTrackCode(store: PlayerSettingsStore, code: String) {
    // The name is cleared so an old name never pairs with this code.
    store.update { it.copy(trackLang = code, trackName = "") }
}
