/*
 * Maps a row index to a list key by passing the index and the message at that index to key.
 */
package co.lorrenor.app.feature.direct

import co.lorrenor.app.data.DirectMessage

internal class ChatItemsKey(
    private val key: (Int, DirectMessage) -> Any,
    private val items: List<DirectMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = (key)(index, items[index])
}
