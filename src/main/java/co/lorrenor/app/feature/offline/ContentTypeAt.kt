package co.lorrenor.app.feature.offline

public class ContentTypeAt(
  private val contentType: (OfflineItem) -> Any?,
  private val items: List<OfflineItem>,
) {
  /**
   * Maps a list index to its item's content type; index must be in range.
   */
  public operator fun invoke(index: Int): Any? = contentType(items[index])
}
