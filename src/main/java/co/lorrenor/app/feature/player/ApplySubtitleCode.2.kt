package co.lorrenor.app.feature.player

/** Picks a subtitle language and clears its label. */
private suspend fun applySubtitleCode(store: PlayerSettingsStore, code: String) {
    // Clearing the label keeps the previous language's label off the new code.
    store.update { it.copy(code = code, codeLabel = "") }
}
