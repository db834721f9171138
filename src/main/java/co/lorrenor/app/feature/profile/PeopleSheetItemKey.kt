package co.lorrenor.app.feature.profile

class PeopleSheetItemKey<T>(
  private val key: Function1<T, Any?>,
  private val items: List<*>,
) : Function1<Int, Any?> {
  /**
   * Unchecked cast: items must hold T, or key fails with ClassCastException.
   */
  @Suppress("UNCHECKED_CAST")
  override operator fun invoke(index: Int): Any? = key(items[index] as T)
}
