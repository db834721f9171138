/*
 * Looks up the item at an index and returns its content type from the given selector.
 */
package co.lorrenor.app.feature.direct

internal class FilmPickerContentTypes<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? {
    return contentType(items[i])
  }
}
