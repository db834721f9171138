package co.lorrenor.app.feature.offline

import android.net.Uri
import android.util.Base64
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns an offline name into the uri the player actually loads.
 *
 *  - **master / bundle**: fetched here, the text handed back as a `data:` uri the player
 *    parses itself.
 *  - **segment**: mapped to the signed object url from the bundle held for its asset and ref.
 *
 * Signed urls expire, so a held bundle is refetched once it is near expiry.
 */
class OfflineResolver(
    private val source: OfflineSource,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private class Held(
        val playlist: String,
        val urls: Map<String, String>,
        val fetchedAt: Long,
        val freshUntil: Long,
    )

    /**
     * Keyed "assetId/ref", the same key that bundle builds and forget matches.
     */
    private val held = ConcurrentHashMap<String, Held>()
    /**
     * One lock object per key, so fetches of different bundles never wait on each other. forget
     * leaves these entries in place.
     */
    private val locks = ConcurrentHashMap<String, Any>()

    /**
     * Maps a raw uri to the uri the real fetch should see. master / bundle are RESOLVED here
     * — the text comes back as a `data:` uri the player parses itself; a segment is returned
     * as its signed url (see [signedUrl]). Returns null for a uri that is not an offline name.
     */
    @Throws(IOException::class)
    fun resolve(original: Uri): Uri? = when (val name = OfflineNames.parse(original.toString())) {
        is OfflineName.Master -> playlistUri(source.master(name.assetId, name.variantId, name.noDub))
        is OfflineName.Playlist -> playlistUri(bundle(name.assetId, name.ref, false).playlist)
        is OfflineName.Segment -> Uri.parse(signedUrl(name))
        null -> null
    }

    /** Drops the held bundles for [assetId]. */
    fun forget(assetId: Int) {
        // The trailing slash keeps asset 1 from also dropping the bundles of asset 12.
        held.keys.removeAll { it.startsWith("$assetId/") }
    }

    @Throws(IOException::class)
    private fun signedUrl(n: OfflineName.Segment): String {
        // A segment missing from the held bundle gets one forced refetch before the failure is
        // reported.
        bundle(n.assetId, n.ref, force = false).urls[n.objectKey]?.let { return it }
        return bundle(n.assetId, n.ref, force = true).urls[n.objectKey]
            ?: throw IOException("offline: the title changed — segment ${n.objectKey} is not in its playlist any more")
    }

    @Throws(IOException::class)
    private fun bundle(assetId: Int, ref: String, force: Boolean): Held {
        val key = "$assetId/$ref"
        fun usable(h: Held?) = h?.takeIf {
            val now = clock()
            // A forced call still accepts a bundle fetched under a minute ago, so a burst of
            // missing segments costs one fetch.
            it.freshUntil > now && (!force || now - it.fetchedAt < REFETCH_GAP_MS)
        }
        // Fast path without the lock. The check is repeated under it so that concurrent callers
        // make only one fetch.
        usable(held[key])?.let { return it }
        return synchronized(locks.getOrPut(key) { Any() }) {
            usable(held[key])?.let { return@synchronized it }
            val b = source.bundle(assetId, ref)
            // Nothing is stored on failure, so the next call tries again.
            if (b.playlist.isBlank() || b.urls.isEmpty()) throw IOException("offline: empty bundle for $key")
            val now = clock()
            // A TTL of 3600 s gives 3,600,000 − 2,700,000 = 900,000 ms, raised to the 1,800,000 ms
            // floor. A TTL of 7200 s gives 4,500,000 ms.
            val ttlMs = b.ttl_seconds.coerceAtLeast(60) * 1000L
            Held(
                playlist = b.playlist,
                urls = b.urls,
                fetchedAt = now,
                // Refetch ahead of actual expiry; floored at half the TTL so a short TTL
                // still leaves the bundle usable for a while.
                freshUntil = now + (ttlMs - MARGIN_MS).coerceAtLeast(ttlMs / 2),
            ).also { held[key] = it }
        }
    }

    companion object {
        /** Refetch a held bundle this long before its signed urls actually expire. */
        const val MARGIN_MS = 45 * 60 * 1000L

        /** A forced refetch still reuses a held bundle that was fetched less than this long ago. */
        const val REFETCH_GAP_MS = 60 * 1000L

        /** A complete HLS playlist rides into the player as a data: uri. */
        fun playlistUri(text: String): Uri = Uri.parse(
            "data:application/vnd.apple.mpegurl;base64," +
                Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP),
        )
    }
}
