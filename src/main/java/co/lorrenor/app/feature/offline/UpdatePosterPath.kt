package co.lorrenor.app.feature.offline

import java.io.File

private fun updatePosterPath(engine: OfflineEngine, id: String, path: File) {
    // Replaces the saved record through copy, keeping every field except posterFile.
    engine.library.update(id) { t -> t.copy(posterFile = path.path) }
}
