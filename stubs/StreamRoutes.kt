// Part of the stand-in for the LorreNor backend, which can't be had here: online playback. Stream
// sessions (sign-in and subscription checked), heartbeats, end, availability, the HLS master and
// media playlists with their TS segments (one tiny plain MPEG-TS kept in stubs/media, repeated),
// and a WebVTT subtitle built from the title.
package co.lorrenor.stub

import java.time.Instant
import java.util.WeakHashMap

/** One playback session: its key, whose it is, which unit, the positions heartbeats reported. */
class Playback(val key: String, val user: User, val title: Title, val season: Int, val episode: Int, val assetId: Int, val version: String) {
    val positions = mutableListOf<Double>()
    var expires: Instant = now().plusSeconds(120)
    var ended = false
    var endedAt: Double? = null
    val live get() = !ended && expires > now()
}

/** The playback area's state, held beside [StubState]. */
class StreamState {
    val playbacks = mutableListOf<Playback>()
    /** Resume points: (user id, asset id) → seconds, written by stream/end. */
    val resume = mutableMapOf<Pair<Int, Int>, Int>()
    /** Test hook: the next heartbeat answers SESSION_EXPIRED (and its key dies), once. */
    @Volatile var expireNextHeartbeat = false
    fun byKey(key: String?) = playbacks.lastOrNull { it.key == key }
}

private val streamStates = WeakHashMap<StubState, StreamState>()
val StubState.stream: StreamState get() = synchronized(streamStates) { streamStates.getOrPut(this) { StreamState() } }

/** How many repetitions of the stored segment make a title. */
private const val SEGMENTS = 30
private const val HEARTBEAT_SECONDS = 10

/** The two renditions every title offers (the same stored segment, declared at two rungs). */
private data class Rung(val id: Int, val label: String, val width: Int, val height: Int, val kbps: Int)
private val RUNGS = listOf(Rung(1, "480p", 854, 480, 900), Rung(2, "240p", 426, 240, 300))

/** The unit (asset id, season, episode) a request names; the first episode for a bare series. */
private fun Call.unit(t: Title, season: Int?, episode: Int?): Triple<Int, Int, Int> {
    if (!t.isSeries) return Triple(t.id, 0, 0)
    val s = t.seasons.firstOrNull { it.number == (season ?: t.seasons.first().number) }
        ?: halt(404, "NOT_FOUND", "این فصل پیدا نشد.")
    val e = s.episodes.firstOrNull { it.number == (episode ?: s.episodes.first().number) }
        ?: halt(404, "NOT_FOUND", "این قسمت پیدا نشد.")
    return Triple(e.id, s.number, e.number)
}

/** The live playback a stream URL's key opens, or 403 INVALID_PLAYBACK_KEY. */
private fun Call.playback(assetId: Int? = null): Playback {
    val p = state.stream.byKey(str("playback_key"))
    if (p == null || !p.live || (assetId != null && p.assetId != assetId)) halt(403, "INVALID_PLAYBACK_KEY", "کلید پخش معتبر نیست.")
    return p
}

fun Routes.stream() {
    post("api/v1/stream/session") {
        val u = user()
        val t = state.titles.firstOrNull { it.slug == need("slug") } ?: halt(404, "NOT_FOUND", "عنوان پیدا نشد.")
        if (u.subscription == "none") halt(403, "SUBSCRIPTION_REQUIRED", "برای تماشا اشتراک فعال لازم است.")
        val (asset, se, ep) = unit(t, int("season"), int("episode"))
        val version = if (str("version") == "dubbed") "dubbed" else "original"
        val p = Playback("pk_" + token(12), u, t, se, ep, asset, version).also { state.stream.playbacks += it }
        ok(mapOf(
            "playback_key" to p.key,
            "asset_id" to asset,
            "expires_at" to stamp(p.expires),
            "heartbeat_interval_seconds" to HEARTBEAT_SECONDS,
            "manifest_path" to "/api/v1/stream/hls/$asset/master.m3u8?playback_key=${p.key}",
            "duration_seconds" to (SEGMENT_SECONDS * SEGMENTS).toInt(),
            "intro_end_seconds" to 0,
            "resume_seconds" to (state.stream.resume[u.id to asset] ?: 0),
            "variants" to RUNGS.map { r ->
                mapOf("id" to r.id, "quality_label" to r.label, "width" to r.width, "height" to r.height,
                    "bitrate_kbps" to r.kbps, "peak_kbps" to r.kbps, "video_codec" to "h264", "bit_depth" to 8, "is_default" to (r.id == 1))
            },
            "text_tracks" to listOf(
                mapOf("id" to asset * 10 + 1, "language_code" to "fa", "label" to "فارسی", "is_default" to true),
                mapOf("id" to asset * 10 + 2, "language_code" to "en", "label" to "English", "is_default" to false),
            ),
            "version" to version,
        ))
    }

    post("api/v1/stream/heartbeat") {
        user()
        val p = state.stream.byKey(need("playback_key"))
        if (p == null || p.ended) halt(404, "SESSION_NOT_FOUND", "نشست پخش پیدا نشد.")
        if (state.stream.expireNextHeartbeat || p.expires <= now()) {
            state.stream.expireNextHeartbeat = false
            p.ended = true
            halt(410, "SESSION_EXPIRED", "نشست پخش منقضی شده است.")
        }
        p.positions += str("position_seconds")?.toDoubleOrNull() ?: 0.0
        p.expires = now().plusSeconds(120)
        ok(mapOf("expires_at" to stamp(p.expires)))
    }

    post("api/v1/stream/end") {
        val p = state.stream.byKey(need("playback_key")) ?: halt(404, "SESSION_NOT_FOUND", "نشست پخش پیدا نشد.")
        val pos = str("position_seconds")?.toDoubleOrNull() ?: 0.0
        p.ended = true
        p.endedAt = pos
        state.stream.resume[p.user.id to p.assetId] = pos.toInt()
        ok()
    }

    get("api/v1/stream/availability") {
        val t = state.titles.firstOrNull { it.slug == need("slug") } ?: halt(404, "NOT_FOUND", "عنوان پیدا نشد.")
        val (asset, _, _) = unit(t, int("season"), int("episode"))
        ok(mapOf("asset_id" to asset, "stream_ready" to true, "reason_code" to "", "duration_seconds" to (SEGMENT_SECONDS * SEGMENTS).toInt(),
            "intro_end_seconds" to 0, "has_subtitles" to true))
    }

    get("api/v1/stream/hls/{asset}/master.m3u8") {
        val p = playback(int("asset"))
        val text = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n")
            RUNGS.forEach { r ->
                append("#EXT-X-STREAM-INF:BANDWIDTH=${r.kbps * 1000},RESOLUTION=${r.width}x${r.height},CODECS=\"avc1.42c00c,mp4a.40.2\"\n")
                append("/api/v1/stream/hls/${p.assetId}/${r.id}/index.m3u8?playback_key=${p.key}\n")
            }
        }
        bytesReply(text.encodeToByteArray(), "application/vnd.apple.mpegurl")
    }

    get("api/v1/stream/hls/{asset}/{rung}/index.m3u8") {
        val p = playback(int("asset"))
        val rung = RUNGS.firstOrNull { it.id == int("rung") } ?: halt(404, "NOT_FOUND", "کیفیت پیدا نشد.")
        val text = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${SEGMENT_SECONDS.toInt()}\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
            repeat(SEGMENTS) { i ->
                append("#EXTINF:$SEGMENT_SECONDS,\n/api/v1/stream/hls/${p.assetId}/${rung.id}/seg$i.ts?playback_key=${p.key}\n")
            }
            append("#EXT-X-ENDLIST\n")
        }
        bytesReply(text.encodeToByteArray(), "application/vnd.apple.mpegurl")
    }

    get("api/v1/stream/hls/{asset}/{rung}/{segment}") {
        playback(int("asset"))
        val n = str("segment")?.removePrefix("seg")?.removeSuffix(".ts")?.toIntOrNull()
        if (n == null || n !in 0 until SEGMENTS) halt(404, "NOT_FOUND", "قطعه پیدا نشد.")
        bytesReply(repetition(n), "video/mp2t")
    }

    get("api/v1/stream/subtitle") {
        val p = playback(int("asset_id"))
        // By language, or by track id (asset*10 + 1 is Persian, + 2 English).
        val lang = str("lang") ?: when (int("track_id")?.rem(10)) { 1 -> "fa"; 2 -> "en"; else -> halt(404, "NOT_FOUND", "زیرنویس پیدا نشد.") }
        val name = when (lang) { "fa" -> p.title.titleFa; "en" -> p.title.titleEn; else -> halt(404, "NOT_FOUND", "زیرنویس پیدا نشد.") }
        val unit = if (p.episode > 0) " S${p.season}E${p.episode}" else ""
        val vtt = buildString {
            append("WEBVTT\n\n")
            repeat(SEGMENTS) { i ->
                val from = (i * SEGMENT_SECONDS * 1000).toLong()
                append(cueTime(from)).append(" --> ").append(cueTime(from + 1_800)).append('\n')
                append(name).append(unit).append(" · ").append(i + 1).append("\n\n")
            }
        }
        bytesReply(vtt.encodeToByteArray(), "text/vtt; charset=utf-8")
    }
}

private fun cueTime(ms: Long) = "%02d:%02d:%02d.%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
