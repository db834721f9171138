/*
 * Maps a row index to a content type; it always answers null, but throws for an index outside
 * items.
 */
package co.lorrenor.app.feature.direct

import co.lorrenor.app.data.DirectMessage

internal class ChatItemsContentType(
    private val items: List<DirectMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
