package co.lorrenor.app.feature.offline

import androidx.compose.runtime.MutableState

/**
 * Handles a tap on the gallery control of a downloaded episode.
 */
internal class GalleryEpisodeAction(
    private val ep: OfflineItem,
    private val gallery: Map<String, GalleryView>,
    private val onGallery: (String) -> Unit,
    private val onGalleryCancel: (String) -> Unit,
    private val onGalleryOpen: (String) -> Unit,
    private val confirmStopIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
                        // All three callbacks go to handleGalleryTap, which picks start, cancel or
                        // open for this episode's title id from the gallery map;
                        // confirmStopIdState is shared between rows.
                        handleGalleryTap(
                            gallery = gallery,
                            onStartGallery = onGallery,
                            onCancelGallery = onGalleryCancel,
                            onOpenGallery = onGalleryOpen,
                            confirmStopIdState = confirmStopIdState,
                            titleId = ep.title.id,
                        )
    }
}
