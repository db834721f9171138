package co.lorrenor.app.feature.player

/** زبانِ زیرنویس: کد و برچسبِ نمایشی. */
data class SubtitleLanguage(val code: String, val label: String)
