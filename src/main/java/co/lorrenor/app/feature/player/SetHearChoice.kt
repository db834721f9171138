package co.lorrenor.app.feature.player

/** Stores the chosen hear mode. */
private suspend fun setHearChoice(store: PlayerSettingsStore, mode: String) {
    // Only mode changes; every other setting is copied from the stored value.
    store.update { it.copy(mode = mode) }
}
