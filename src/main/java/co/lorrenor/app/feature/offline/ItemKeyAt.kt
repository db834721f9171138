package co.lorrenor.app.feature.offline

public class ItemKeyAt(
  private val key: (OfflineItem) -> Any,
  private val items: List<OfflineItem>,
) {
  /**
   * Maps a list index to its item's key; index must be in range.
   */
  public operator fun invoke(index: Int): Any = key(items[index])
}
