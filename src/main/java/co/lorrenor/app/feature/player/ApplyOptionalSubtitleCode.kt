package co.lorrenor.app.feature.player

/** null выключает субтитры, иначе включает их с этим языком. */
private suspend fun applyOptionalSubtitleCode(
    store: PlayerSettingsStore,
    code: String?,
) {
    store.update {
        if (code == null) {
            // The language and the second language are kept when turning subtitles off.
            it.copy(subtitlesEnabled = false)
        } else {
            it.copy(subtitlesEnabled = true, subtitleLang = code, dualSubtitleLang = "")
        }
    }
}
