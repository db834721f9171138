package co.lorrenor.app.feature.offline

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/** Mejor esfuerzo: póster y subtítulos para el modo sin conexión. */
private suspend fun fetchExtras(engine: OfflineEngine, t: SavedTitle, id: String) {
    // Póster local.
    if (t.posterFile.isBlank() && t.posterUrl.startsWith("http")) {
        // The name comes from assetId, so titles sharing an asset share one poster file.
        val out = File(engine.root, "posters/${t.assetId}.img")
        // A network or write failure gives false, so the poster is just skipped.
        val saved = runCatching {
            engine.bucketHttp.newCall(Request.Builder().url(t.posterUrl).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use false
                out.parentFile?.mkdirs()
                out.writeBytes(resp.body!!.bytes())
                true
            }
        }.getOrDefault(false)
        // Library updates run on the main thread.
        if (saved) withContext(Dispatchers.Main) { updatePosterPath(engine, id, out) }
    }
    // The poster is fetched even when subtitle saving is off.
    if (!engine.settings.saveSubtitles) return

    // Solo los idiomas pedidos que aún no están guardados.
    val haveLangs = t.subtitles.map { it.lang }.toSet()
    val need = t.subtitleLangs.filter { it !in haveLangs }

    for (lang in need) {
        // A null result skips that language.
        val vtt = engine.repo.subtitle(t.assetId, lang, t.qualityLabel) ?: continue
        val f = File(engine.root, "subs/${t.assetId}/$lang.vtt")
        f.parentFile?.mkdirs()
        // Unlike the poster, write failures here reach the caller.
        f.writeBytes(vtt)
        withContext(Dispatchers.Main) { updateSubtitle(engine, id, lang, f) }
    }
}
