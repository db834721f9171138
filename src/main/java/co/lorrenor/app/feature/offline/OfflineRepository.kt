package co.lorrenor.app.feature.offline

import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.LorreNorApi
import co.lorrenor.app.data.OfflineOptions
import co.lorrenor.app.data.OfflinePlaylist
import co.lorrenor.app.data.OfflineStatus
import co.lorrenor.app.data.safeCall

/**
 * Talks to the backend’s Offline endpoints. Thin on purpose: every call goes through
 * [safeCall] and hands its result straight back.
 *
 * Backs the Download screen and the playback [OfflineResolver] both.
 */
class OfflineRepository(private val api: LorreNorApi) {

    /**
     * Lists what the user can download for [slug] (S/E for a series).
     *
     * [version] is only sent when it is `dubbed`; anything else leaves it out of the query.
     */
    suspend fun options(slug: String, season: Int, episode: Int, version: String = ""): ApiResult<OfflineOptions> =
        safeCall {
            // Each call builds a fresh query map, so a key left out here is simply absent from the
            // request.
            api.offlineOptions(
                buildMap {
                    put("slug", slug)
                    // A season or episode of zero or below is left out rather than sent, which is
                    // how a title without S/E is asked for.
                    if (season > 0) put("season", season.toString())
                    if (episode > 0) put("episode", episode.toString())
                    // Any other value, including the empty default, asks for the default version.
                    if (version == "dubbed") put("version", version)
                },
            )
        }

    /**
     * Mints a signed master playlist for one variant. [noDub] is sent as `1` when set and
     * left out otherwise.
     */
    suspend fun master(assetId: Int, variantId: Int, noDub: Boolean = false): ApiResult<OfflinePlaylist> =
        safeCall { api.offlineMaster(assetId, variantId, if (noDub) 1 else null) }

    /** Mints a signed playback bundle for [ref] of [assetId]. */
    suspend fun bundle(assetId: Int, ref: String): ApiResult<OfflinePlaylist> = safeCall {
        api.offlineBundle(OfflineNames.bundleQuery(assetId, ref))
    }

    /** This device’s own download quota. */
    suspend fun status(): ApiResult<OfflineStatus> = safeCall { api.offlineStatus() }

    /**
     * Fetches a subtitle file for [assetId], [lang] and [quality] and returns its bytes.
     * Nothing is cached. Returns null when the fetch fails or the file is empty.
     */
    suspend fun subtitle(assetId: Int, lang: String, quality: String): ByteArray? =
        runCatching {
            // Any failure, thrown or from reading the body, becomes null through runCatching. use
            // closes the response body even when reading it throws.
            api.offlineSubtitle(mapOf("asset_id" to assetId.toString(), "lang" to lang, "quality" to quality))
                .use { it.bytes() }
        }.getOrNull()?.takeIf { it.isNotEmpty() }
}
