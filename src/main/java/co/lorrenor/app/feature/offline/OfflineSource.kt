package co.lorrenor.app.feature.offline

import co.lorrenor.app.data.OfflinePlaylist
import java.io.IOException

/**
 * The calls the downloader needs from the API.
 */
interface OfflineSource {
    /**
     * Both calls throw IOException when the request fails, so callers must catch it.
     */
    @Throws(IOException::class)
    fun bundle(assetId: Int, ref: String): OfflinePlaylist

    /**
     * The master playlist the media will be played from.
     */
    @Throws(IOException::class)
    fun master(assetId: Int, variantId: Int, noDub: Boolean = false): String
}
