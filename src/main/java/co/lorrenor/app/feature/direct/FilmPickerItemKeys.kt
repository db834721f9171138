/*
 * Looks up the item at an index and returns its key.
 */
package co.lorrenor.app.feature.direct

internal class FilmPickerItemKeys<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  override fun invoke(i: Int): Any {
    return key(items[i])
  }
}
