/*
 * Selector that returns null for any title item it receives.
 */
package co.lorrenor.app.feature.direct

internal object ReadyTitleNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
