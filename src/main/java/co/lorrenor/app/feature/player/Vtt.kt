package co.lorrenor.app.feature.player

import co.lorrenor.app.data.TextTrack
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Friendly names for the languages we show in the player (fallback: uppercase code). */
private val LANG_LABELS = mapOf(
    "fa" to "فارسی", "en" to "English", "ar" to "العربية",
    "fr" to "Français", "de" to "Deutsch", "es" to "Español",
    "tr" to "Türkçe",
)

/** Distinct subtitle language codes available for this film, Persian first. */
fun subtitleLanguages(tracks: List<TextTrack>): List<SubtitleLanguage> {
    // A blank language code counts as Persian, so an untagged track shows up as "fa".
    val codes = tracks.map { it.language_code.lowercase().ifBlank { "fa" } }
        .distinct()
        .sortedWith(compareBy({ it != "fa" }, { it }))
    return codes.map { code ->
        SubtitleLanguage(code, LANG_LABELS[code] ?: code.uppercase())
    }
}

/** The language we should start on: the saved preference if available, else the default
 *  track's language, else Persian when present, else the first one offered. */
fun chooseSubtitleLang(tracks: List<TextTrack>, preferred: String): String {
    val langs = subtitleLanguages(tracks).map { it.code }
    if (langs.isEmpty()) return ""
    if (preferred.isNotBlank() && preferred in langs) return preferred
    // A default track with a blank code lowercases to "", which is never in langs, so that case
    // falls through to the Persian check.
    val byDefault = tracks.firstOrNull { it.is_default }?.language_code?.lowercase()
    if (byDefault != null && byDefault in langs) return byDefault
    return if ("fa" in langs) "fa" else langs.first()
}

/** Dual-subtitle: choose a second language, distinct from [primary], to overlay alongside it.
 *  Returns "" when dual mode is off or no usable second language exists. */
fun secondSubtitleLang(tracks: List<TextTrack>, primary: String, dual: String): String {
    if (dual.isBlank() || dual == primary) return ""
    val langs = subtitleLanguages(tracks).map { it.code }
    return if (dual in langs) dual else ""
}

/** Turn dual-subtitle mode on with a sensible pairing (primary + another language). No-op when
 *  the film offers fewer than two subtitle languages. */
fun PlayerSettings.withBoth(tracks: List<TextTrack>): PlayerSettings {
    val langs = subtitleLanguages(tracks).map { it.code }
    if (langs.size < 2) return this
    val primary = if ("fa" in langs) "fa" else langs[0]
    // Never throws, because langs holds at least two distinct codes here.
    val two = langs.first { it != primary }
    return copy(subtitlesEnabled = true, subtitleLang = primary, subtitleDual = two)
}

/** Whether [lang1] is the top line. Persian goes on top unless [order] is "other", which puts it
 *  below; when neither language is Persian, [lang1] stays on top. */
fun firstOnTop(lang1: String, lang2: String, order: String): Boolean = when {
    lang1 == "fa" -> order != "other"        // primary Persian → Persian on top unless "other"
    lang2 == "fa" -> order == "other"        // secondary Persian → Persian on top only if "other"
    else -> true
}

/** Merge two cue tracks into two-line captions ([firstTop] decides which language is the upper
 *  line). The merged track's timeline is the union of both; where only one track has text at a
 *  moment, that line is shown alone. */
fun mergeDual(first: List<VttCue>, second: List<VttCue>, firstTop: Boolean): List<VttCue> {
    // When one side is empty, the other list is returned as given and is not re-sorted.
    if (second.isEmpty()) return first
    if (first.isEmpty()) return second
    val f = first.sortedBy { it.startMs }
    val s = second.sortedBy { it.startMs }
    // Every cue edge becomes a boundary. Between two adjacent boundaries neither track changes, so
    // one sample per span is enough.
    val points = (f.flatMap { listOf(it.startMs, it.endMs) } + s.flatMap { listOf(it.startMs, it.endMs) })
        .distinct().sorted()
    val fi = intArrayOf(0)
    val si = intArrayOf(0)
    // Text of the cue covering t; index[0] only moves forward, since t grows on each call.
    fun lineAt(list: List<VttCue>, index: IntArray, t: Long): String? {
        // Cues that ended at or before t can't cover any later t, because points are increasing.
        while (index[0] < list.size && list[index[0]].endMs <= t) index[0]++
        var i = index[0]
        // A long earlier cue can stop the skip above, so later cues are still scanned. The first
        // cue covering t wins.
        while (i < list.size && list[i].startMs <= t) {
            if (t < list[i].endMs) return list[i].text; i++
        }
        return null
    }
    val out = mutableListOf<VttCue>()
    // For example, f = A@0–2000 and s = B@1000–3000 give points 0, 1000, 2000, 3000. The spans
    // become A 0–1000, "A\nB" 1000–2000 and B 2000–3000.
    for (k in 0 until points.size - 1) {
        val a = points[k]; val b = points[k + 1]
        val fTxt = lineAt(f, fi, a)?.takeIf { it.isNotBlank() }
        val sTxt = lineAt(s, si, a)?.takeIf { it.isNotBlank() }
        val line = when {
            fTxt != null && sTxt != null -> if (firstTop) "$fTxt\n$sTxt" else "$sTxt\n$fTxt"
            fTxt != null -> fTxt
            sTxt != null -> sTxt
            else -> continue
        }
        val last = out.lastOrNull()
        // Adjacent spans with the same text are joined into one cue. A gap between them keeps them
        // as separate cues.
        if (last != null && last.text == line && last.endMs == a) {
            out[out.lastIndex] = last.copy(endMs = b)
        } else out.add(VttCue(a, b, line))
    }
    return out
}

/**
 * Fetch and parse the subtitles for this film's source video in [lang] at [quality].
 */
suspend fun loadSubtitleCuesExact(
    client: OkHttpClient,
    apiBase: String,
    assetId: Int,
    playbackKey: String,
    lang: String,
    quality: String,
): List<VttCue> {
    val url = "$apiBase/api/v1/stream/subtitle?asset_id=$assetId&lang=" +
        java.net.URLEncoder.encode(lang, "UTF-8") +
        "&quality=" + java.net.URLEncoder.encode(quality, "UTF-8") + "&playback_key=$playbackKey"
    return fetchSubtitle(client, url)
}

suspend fun loadSubtitleCuesFor(
    client: OkHttpClient,
    apiBase: String,
    assetId: Int,
    playbackKey: String,
    tracks: List<TextTrack>,
    lang: String,
    quality: String,
): List<VttCue> {
    // With no tracks, no request is made, even for the requested language.
    if (tracks.isEmpty()) return emptyList()

    // Try the requested subtitle language first; if the language isn't available (or empty),
    // fall back through the known tracks so we always show *some* caption.
    if (lang.isNotBlank()) {
        val url = "$apiBase/api/v1/stream/subtitle?asset_id=$assetId&lang=" +
            URLEncoder.encode(lang, "UTF-8") +
            "&quality=" + URLEncoder.encode(quality, "UTF-8") + "&playback_key=$playbackKey"
        val direct = fetchSubtitle(client, url)
        // An empty result, from a failure or a body with no cues, falls through to the per-track
        // attempts.
        if (direct.isNotEmpty()) return direct
    }
    // Fallback: try each track, default and Persian ones first.
    return loadSubtitleCues(client, apiBase, assetId, playbackKey, tracks)
}

// Timestamp inside a cue timing line: `01:02:03.456` or `02:03.456` (allows , for .).
private val TS = Regex("""(\d{1,2}):(\d{2}):(\d{2})[.,](\d{1,3})|(\d{1,2}):(\d{2})[.,](\d{1,3})""")
private val TAG = Regex("<[^>]+>")

/** Convert a matched timestamp to milliseconds, or -1 if it's not a timestamp. */
private fun tsToMs(s: String): Long {
    // find() takes the first timestamp anywhere in the text, so cue settings after the end time
    // are ignored.
    val m = TS.find(s.trim()) ?: return -1
    val h: Long; val min: Long; val sec: Long; val frac: Long
    if (m.groupValues[1].isNotEmpty()) {
        h = m.groupValues[1].toLong(); min = m.groupValues[2].toLong()
        // The fraction is right-padded to milliseconds. For example, 01:02:03.5 gives
        // (3600+120+3)*1000+500 = 3723500.
        sec = m.groupValues[3].toLong(); frac = m.groupValues[4].padEnd(3, '0').take(3).toLong()
    } else {
        h = 0; min = m.groupValues[5].toLong()
        sec = m.groupValues[6].toLong(); frac = m.groupValues[7].padEnd(3, '0').take(3).toLong()
    }
    return ((h * 3600 + min * 60 + sec) * 1000) + frac
}

/** Parse a WebVTT document into timed cues, sorted by start; unrecognised blocks are skipped. */
fun parseVtt(raw: String): List<VttCue> {
    // Line endings are normalised first so that a blank line reliably separates blocks.
    val text = raw.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n')
    val cues = mutableListOf<VttCue>()
    for (block in text.split("\n\n")) {
        val lines = block.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) continue
        // Identifier lines before the timing line are skipped. Header and NOTE blocks have no
        // "-->", so they are dropped.
        val ti = lines.indexOfFirst { it.contains("-->") }
        if (ti < 0) continue
        val parts = lines[ti].split("-->")
        if (parts.size < 2) continue
        val start = tsToMs(parts[0])
        val end = tsToMs(parts[1])
        if (start < 0 || end < 0 || end <= start) continue
        val body = lines.drop(ti + 1).joinToString("\n").replace(TAG, "").trim()
        // A cue made only of markup is empty after tag stripping and is dropped.
        if (body.isEmpty()) continue
        cues.add(VttCue(start, end, body))
    }
    return if (cues.size > 1) cues.sortedBy { it.startMs } else cues
}

suspend fun fetchSubtitle(client: OkHttpClient, url: String): List<VttCue> =
    withContext(Dispatchers.IO) {
        // Any exception or non-success status yields an empty list, which callers treat as "try
        // the next source".
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyList<VttCue>()
                parseVtt(resp.body?.string().orEmpty())
            }
        }.getOrDefault(emptyList())
    }

/**
 * Fetch and parse the best subtitle track for this film's source video. Tries the default track
 * first, then Persian ones, then anything else. Returns an empty list (captions simply stay off)
 * if the film has no subtitles or every fetch fails.
 */
suspend fun loadSubtitleCues(
    client: OkHttpClient,
    apiBase: String,
    assetId: Int,
    playbackKey: String,
    tracks: List<TextTrack>,
): List<VttCue> {
    // A default track scores 4 and a Persian one scores 2, so default Persian tracks rank highest.
    // The sort is stable, so ties keep their listed order.
    val ordered = tracks.sortedByDescending { t ->
        (if (t.is_default) 4 else 0) +
            (if (t.language_code.startsWith("fa") || t.language_code.startsWith("pe")) 2 else 0)
    }
    for (t in ordered) {
        val url = "$apiBase/api/v1/stream/subtitle?asset_id=$assetId&track_id=${t.id}" +
            "&playback_key=$playbackKey"
        val cues = fetchSubtitle(client, url)
        if (cues.isNotEmpty()) return cues
    }
    return emptyList()
}

/** Parse a VTT file from disk, or empty on any error. */
internal fun parseVttFile(file: File): List<VttCue> =
    try {
        parseVtt(file.readText())
    } catch (e: Throwable) {
        // Any Throwable, whether from reading or parsing, yields no cues.
        emptyList()
    }
