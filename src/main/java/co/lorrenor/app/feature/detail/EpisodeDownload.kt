package co.lorrenor.app.feature.detail

import co.lorrenor.app.feature.offline.OfflineItem

/**
 * Holds the download state for one episode; item may be null.
 */
class EpisodeDownload(
    val item: OfflineItem?,
    val preparing: Boolean,
    val onTap: () -> Unit,
)
