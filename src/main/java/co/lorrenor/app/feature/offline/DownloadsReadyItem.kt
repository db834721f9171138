package co.lorrenor.app.feature.offline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Item content for the ready downloads shown with keepForever = true;
// the callbacks are remembered per item and passed on to ReadyCard.
public class DownloadsReadyItem(
  private val items: List<OfflineItem>,
  private val blocker: String?,
  private val keepDays: Int,
  private val onPlay: (OfflineItem) -> Unit,
  private val onRemove: (OfflineItem) -> Unit,
  private val gallery: Map<String, GalleryView>,
  private val onGallery: (String) -> Unit,
  private val onGalleryCancel: (String) -> Unit,
  private val onGalleryOpen: (String) -> Unit,
  private val confirmId: MutableState<String?>,
  private val confirmStopId: MutableState<String?>,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, index: Int) {
    // index must lie within items; an out-of-range index throws.
    val item: OfflineItem = items[index]
    val unblocked: Boolean = blocker == null
    // Reading confirmId here recomposes the item whenever it changes; only the matching title
    // shows confirming.
    val confirming: Boolean = confirmId.value == item.title.id
    // Keyed on callback and item so a changed item never keeps a stale closure.
    val onPlayThis: () -> Unit = remember(onPlay, item) {
      ReadyPlay(onPlay, item)
    }
    val onRemoveThis: () -> Unit = remember(onRemove, item) {
      ReadyRemove(item, onRemove, confirmId)
    }
    // A title with no gallery entry is shown as Idle.
    val view: GalleryView = gallery[item.title.id] ?: GalleryView(GalleryPhase.Idle)
    val stopping: Boolean = confirmStopId.value == item.title.id
    // Each new gallery map instance rebuilds this callback.
    val galleryFor: () -> Unit = remember(gallery, onGallery, onGalleryCancel, onGalleryOpen,
        item) {
      ReadyGallery(item, gallery, onGallery, onGalleryCancel, onGalleryOpen, confirmStopId)
    }
    ReadyCard(
      item = item,
      blockerActive = unblocked,
      confirming = confirming,
      keepForever = true,
      keepDays = keepDays,
      onPlay = onPlayThis,
      onRemove = onRemoveThis,
      gallery = view,
      confirmingStop = stopping,
      galleryFor = galleryFor,
    )
  }
}
