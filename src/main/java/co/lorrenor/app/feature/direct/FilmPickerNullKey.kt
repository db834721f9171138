/*
 * Selector that returns null for every item it receives.
 */
package co.lorrenor.app.feature.direct

internal object FilmPickerNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
