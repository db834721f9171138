// Part of the stand-in for the LorreNor backend, which can't be had here: downloads for offline
// viewing. What a unit offers to save (options), its master playlist, per-rendition bundles (a VOD
// media playlist naming its segments by offline name, with a map of signed segment urls and their
// TTL), the signed "bucket" urls themselves (served without credentials: the signature is the
// grant), subtitles and the entitlement status. Saving and the status need a subscription, which
// nothing here grants. The media is the same tiny plain MPEG-TS the stream routes serve.
package co.lorrenor.stub

import java.net.URLEncoder
import java.util.WeakHashMap

/** The offline area's state, held beside [StubState]. */
class OfflineStubState {
    /** Days a downloaded title may go without a check-in (`offline_days`). */
    @Volatile var offlineDays = 30
    /** Test hook: bucket requests for these asset ids answer 503. */
    val failing: MutableSet<Int> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** Signs bucket urls; a url signed by another server run is refused. */
    val secret = token(16)
}

private val offlineStates = WeakHashMap<StubState, OfflineStubState>()
val StubState.offline: OfflineStubState get() = synchronized(offlineStates) { offlineStates.getOrPut(this) { OfflineStubState() } }

/** The prefix of the app's offline names (`offln://<asset>/...`). */
private const val NAME = "offln://"
private const val SEGMENTS = 10
private const val TTL_SECONDS = 3600

private class OfflineRung(val id: Int, val label: String, val width: Int, val height: Int, val kbps: Int)
private val OFFLINE_RUNGS = listOf(OfflineRung(1, "480p", 854, 480, 900), OfflineRung(2, "240p", 426, 240, 300))

/** A saveable unit: a film, or one episode of a series (its asset id is the episode's id). */
private class SaveUnit(val title: Title, val season: Int, val episode: Int, val assetId: Int)

private fun StubState.unitOf(assetId: Int): SaveUnit? {
    titles.firstOrNull { !it.isSeries && it.id == assetId }?.let { return SaveUnit(it, 0, 0, it.id) }
    for (t in titles) for (s in t.seasons) for (e in s.episodes) if (e.id == assetId) return SaveUnit(t, s.number, e.number, e.id)
    return null
}

/** Saving needs a signed-in user with a subscription. */
private fun Call.saver(): User {
    val u = user()
    if (u.subscription == "none") halt(403, "DOWNLOAD_REQUIRED", "برای دانلود و تماشای آفلاین، اشتراک فعال لازم است.")
    return u
}

/** Epoch seconds the caller may watch saved titles until; 0 without a subscription. */
private fun Call.entitledUntil(u: User): Long =
    if (u.subscription == "none") 0L else now().epochSecond + state.offline.offlineDays * 86_400L

private fun Call.asset(): SaveUnit = state.unitOf(int("asset_id") ?: halt(422, "VALIDATION_ERROR", "مقدار asset_id لازم است.",
    mapOf("asset_id" to listOf("required")))) ?: halt(404, "NOT_FOUND", "این عنوان پیدا نشد.")

private fun sign(secret: String, key: String, exp: Long) = sha256("$secret|$key|$exp").take(24)

fun Routes.offline() {
    get("api/v1/offline/options") {
        val u = saver()
        val t = state.titles.firstOrNull { it.slug == need("slug") } ?: halt(404, "NOT_FOUND", "عنوان پیدا نشد.")
        // No title here has a dubbed version.
        if (str("version") == "dubbed") halt(404, "NOT_FOUND", "نسخهٔ دوبله ندارد.")
        val unit = if (!t.isSeries) SaveUnit(t, 0, 0, t.id) else {
            val s = t.seasons.firstOrNull { it.number == (int("season") ?: 1) } ?: halt(404, "NOT_FOUND", "این فصل پیدا نشد.")
            val e = s.episodes.firstOrNull { it.number == (int("episode") ?: 1) } ?: halt(404, "NOT_FOUND", "این قسمت پیدا نشد.")
            SaveUnit(t, s.number, e.number, e.id)
        }
        val bytes = STORED_SEGMENT.size.toLong() * SEGMENTS
        ok(mapOf(
            "asset_id" to unit.assetId,
            "duration_seconds" to (SEGMENT_SECONDS * SEGMENTS).toInt(),
            "intro_end_seconds" to 0,
            "variants" to OFFLINE_RUNGS.map { r ->
                mapOf("id" to r.id, "quality_label" to r.label, "height" to r.height, "bitrate_kbps" to r.kbps,
                    "video_codec" to "h264", "bit_depth" to 8, "measured" to false,
                    "bytes" to bytes, "size_exact" to true, "est_bytes" to bytes)
            },
            "audio" to emptyList<Any>(),
            "subtitles" to listOf(mapOf("language_code" to "fa", "label" to "فارسی"), mapOf("language_code" to "en", "label" to "English")),
            "entitled_until" to entitledUntil(u),
            "offline_days" to state.offline.offlineDays,
            "version" to "original",
        ))
    }

    get("api/v1/offline/master") {
        val u = saver()
        val unit = asset()
        val r = OFFLINE_RUNGS.firstOrNull { it.id == int("variant_id") } ?: halt(404, "NOT_FOUND", "این کیفیت پیدا نشد.")
        val text = "#EXTM3U\n#EXT-X-VERSION:3\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=${r.kbps * 1000},RESOLUTION=${r.width}x${r.height},CODECS=\"avc1.42c00c,mp4a.40.2\"\n" +
            "$NAME${unit.assetId}/v${r.id}.m3u8\n"
        ok(mapOf("playlist" to text, "ttl_seconds" to TTL_SECONDS, "entitled_until" to entitledUntil(u)))
    }

    get("api/v1/offline/bundle") {
        val u = saver()
        val unit = asset()
        if (str("audio_id") != null) halt(404, "NOT_FOUND", "این صدا پیدا نشد.")
        val r = OFFLINE_RUNGS.firstOrNull { it.id == int("variant_id") } ?: halt(404, "NOT_FOUND", "این کیفیت پیدا نشد.")
        val ref = "v${r.id}"
        val exp = now().epochSecond + TTL_SECONDS
        val urls = LinkedHashMap<String, String>()
        val text = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${SEGMENT_SECONDS.toInt()}\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
            repeat(SEGMENTS) { i ->
                val key = "media/${unit.assetId}/$ref/seg$i.ts"
                urls[key] = state.url("stub/bucket/$key?exp=$exp&sig=" + sign(state.offline.secret, key, exp))
                append("#EXTINF:$SEGMENT_SECONDS,\n$NAME${unit.assetId}/$ref/").append(key.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8") }).append('\n')
            }
            append("#EXT-X-ENDLIST\n")
        }
        ok(mapOf("playlist" to text, "urls" to urls, "ttl_seconds" to TTL_SECONDS, "entitled_until" to entitledUntil(u)))
    }

    /** The "object store": a segment by its signed url, no session needed. */
    get("stub/bucket/media/{asset}/{ref}/{file}") {
        val key = "media/${need("asset")}/${need("ref")}/${need("file")}"
        val exp = str("exp")?.toLongOrNull() ?: 0L
        if (exp < now().epochSecond || str("sig") != sign(state.offline.secret, key, exp)) halt(403, "FORBIDDEN", "امضای نشانی معتبر نیست.")
        if (need("asset").toIntOrNull() in state.offline.failing) halt(503, "UNAVAILABLE", "موقتاً در دسترس نیست.")
        val n = need("file").removePrefix("seg").removeSuffix(".ts").toIntOrNull()
        if (n == null || n !in 0 until SEGMENTS) halt(404, "NOT_FOUND", "قطعه پیدا نشد.")
        bytesReply(repetition(n), "video/mp2t")
    }

    get("api/v1/offline/subtitle") {
        saver()
        val unit = asset()
        val name = when (need("lang")) { "fa" -> unit.title.titleFa; "en" -> unit.title.titleEn; else -> halt(404, "NOT_FOUND", "زیرنویس پیدا نشد.") }
        val suffix = if (unit.episode > 0) " S${unit.season}E${unit.episode}" else ""
        val vtt = buildString {
            append("WEBVTT\n\n")
            repeat(SEGMENTS) { i ->
                val from = (i * SEGMENT_SECONDS * 1000).toLong()
                append(vttTime(from)).append(" --> ").append(vttTime(from + 1_800)).append('\n')
                append(name).append(suffix).append(" · ").append(i + 1).append("\n\n")
            }
        }
        bytesReply(vtt.encodeToByteArray(), "text/vtt; charset=utf-8")
    }

    get("api/v1/offline/status") {
        val u = user()
        val allowed = u.subscription != "none"
        ok(mapOf(
            "allowed" to allowed,
            "entitled_until" to entitledUntil(u),
            "message" to if (allowed) "" else "اشتراکت فعال نیست.",
        ))
    }
}

private fun vttTime(ms: Long) = "%02d:%02d:%02d.%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
