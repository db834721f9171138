/*
 * Click handler that passes its bound title item to onPick.
 */
package co.lorrenor.app.feature.direct

import co.lorrenor.app.data.WpTitleItem

internal class ReadyTitleClick(
  private val onPick: (WpTitleItem) -> Unit,
  private val item: WpTitleItem,
) : () -> Unit {
  override fun invoke() {
    onPick(item)
  }
}
