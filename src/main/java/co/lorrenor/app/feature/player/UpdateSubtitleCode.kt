package co.lorrenor.app.feature.player

/**
 * ثبتِ کُد زبان زیرنویس انتخابی در تنظیمات. کُد null زیرنویس را خاموش
 * می‌کند؛ در غیر این صورت زیرنویس روشن و دوِمِ دوزبانه پاک می‌شود.
 */
suspend fun updateSubtitleCode(store: PlayerSettingsStore, code: String?) {
    store.update {
        // Null only turns subtitles off; subtitleLang and subtitleDual keep their values.
        if (code == null) {
            it.copy(subtitlesEnabled = false)
        } else {
            it.copy(subtitlesEnabled = true, subtitleLang = code, subtitleDual = "")
        }
    }
}
