/*
 * Adapts a per-item content-type function to an index lookup over the given list.
 */
package co.lorrenor.app.feature.detail

import co.lorrenor.app.data.FriendItem

class RecommendItemContentType(private val contentType: (FriendItem) -> Any?, private val items: List<FriendItem>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
