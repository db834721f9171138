package co.lorrenor.app.feature.offline

import androidx.compose.runtime.MutableState

/**
 * Handles a tap on the gallery control of a downloaded title.
 */
internal class GalleryItemAction(
    private val item: OfflineItem,
    private val gallery: Map<String, GalleryView>,
    private val onGallery: (String) -> Unit,
    private val onGalleryCancel: (String) -> Unit,
    private val onGalleryOpen: (String) -> Unit,
    private val confirmStopIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
                        // handleGalleryTap gets the gallery map and all three callbacks, choosing
                        // start, cancel or open for this title id; confirmStopIdState is shared by
                        // every row.
                        handleGalleryTap(
                            gallery = gallery,
                            onStartGallery = onGallery,
                            onCancelGallery = onGalleryCancel,
                            onOpenGallery = onGalleryOpen,
                            confirmStopIdState = confirmStopIdState,
                            titleId = item.title.id,
                        )
    }
}
