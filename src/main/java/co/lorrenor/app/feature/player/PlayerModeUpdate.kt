package co.lorrenor.app.feature.player

/** Persists the selected player mode. */
suspend fun setPlayerMode(store: PlayerSettingsStore, mode: String) {
    // Copies the stored settings, so only the mode field changes.
    store.update { it.copy(mode = mode) }
}
