package co.lorrenor.app.feature.profile

class PeopleSheetItemContentType<T>(
  private val contentType: Function1<T, Any?>,
  private val items: List<*>,
) : Function1<Int, Any?> {
  /**
   * Unchecked cast: items must hold T, and index must be within items.
   */
  @Suppress("UNCHECKED_CAST")
  override operator fun invoke(index: Int): Any? = contentType(items[index] as T)
}
