/*
 * Looks up the title item at an index and returns its content type.
 */
package co.lorrenor.app.feature.direct

internal class ReadyTitleContentTypes<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? {
    return contentType(items[i])
  }
}
