package co.lorrenor.app.feature.offline

import java.io.File

private fun updateSubtitle(engine: OfflineEngine, id: String, lang: String, file: File) {
    engine.library.update(id) { t ->
        val without = t.subtitles.filterNot { it.lang == lang }
        t.copy(subtitles = without + SavedSubtitle(lang, OfflineEngine.subtitleLabel(lang), file.path))
    }
}
