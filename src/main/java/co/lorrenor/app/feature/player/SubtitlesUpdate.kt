package co.lorrenor.app.feature.player

/** Writes [saved] back; while in dub the currently stored subtitles flag is kept. */
suspend fun setSubtitlesForDub(store: PlayerSettingsStore, inDub: Boolean, saved: PlayerSettings) {
    // In dub, the subtitles flag comes from the store's value at write time, not from saved.
    store.update { fresh -> if (inDub) saved.copy(subtitlesEnabled = fresh.subtitlesEnabled) else saved }
}
