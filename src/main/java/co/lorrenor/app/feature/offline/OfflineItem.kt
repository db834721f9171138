package co.lorrenor.app.feature.offline

/**
 * One download as the screens see it: the saved title with the state of its media download.
 * [progress] runs 0..100; [totalBytes] is exact once done and an estimate before.
 */
data class OfflineItem(
    val title: SavedTitle,
    val look: DlLook,
    val progress: Float,
    val downloadedBytes: Long,
    val totalBytes: Long,
    /** Seconds left, or -1 when unknown (see [etaText]). */
    val etaSec: Long = -1,
    /** Why the download stopped, for a failed one. */
    val failure: String = "",
) {
    val done: Boolean get() = look == DlLook.Done
}
