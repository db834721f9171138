package co.lorrenor.app.feature.offline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Item content for the ready downloads shown with keepForever = false.
public class DownloadsPlainItem(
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
    // Only the item whose title id equals confirmId shows the confirm state.
    val confirming: Boolean = confirmId.value == item.title.id
    // Rebuilt when onPlay or item changes, so it never plays a previous item.
    val onPlayThis: () -> Unit = remember(onPlay, item) {
      PlainPlay(onPlay, item)
    }
    val onRemoveThis: () -> Unit = remember(onRemove, item) {
      PlainRemove(item, onRemove, confirmId)
    }
    // Missing gallery entries fall back to an Idle view.
    val view: GalleryView = gallery[item.title.id] ?: GalleryView(GalleryPhase.Idle)
    val stopping: Boolean = confirmStopId.value == item.title.id
    // Any new gallery map instance rebuilds this callback.
    val galleryFor: () -> Unit = remember(gallery, onGallery, onGalleryCancel, onGalleryOpen,
        item) {
      PlainGallery(item, gallery, onGallery, onGalleryCancel, onGalleryOpen, confirmStopId)
    }
    ReadyCard(
      item = item,
      blockerActive = unblocked,
      confirming = confirming,
      keepForever = false,
      keepDays = keepDays,
      onPlay = onPlayThis,
      onRemove = onRemoveThis,
      gallery = view,
      confirmingStop = stopping,
      galleryFor = galleryFor,
    )
  }
}
