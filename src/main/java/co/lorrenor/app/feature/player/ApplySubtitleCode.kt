package co.lorrenor.app.feature.player

/** Выставляет язык субтитров и сбрасывает второй язык. */
private suspend fun applySubtitleCode(
    store: PlayerSettingsStore,
    code: String,
) {
    // Any earlier second language is dropped along with the old primary.
    store.update { it.copy(subtitleLang = code, dualSubtitleLang = "") }
}
