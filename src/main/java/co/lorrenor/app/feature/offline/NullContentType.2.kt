package co.lorrenor.app.feature.offline

// Default content type: none for every item.
public class NullContentType {
  /**
   * Returns null for any item, so all items share one type.
   */
  public operator fun invoke(item: Any?): Nothing? = null
}
