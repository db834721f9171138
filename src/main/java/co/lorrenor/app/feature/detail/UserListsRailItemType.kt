package co.lorrenor.app.feature.detail

import co.lorrenor.app.data.MovieUserList

class UserListsRailItemType(
    private val items: List<MovieUserList>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // Bounds check only; the items have no content type.
        items[index]
        // Every item returns null, so all items share one content type.
        return null
    }
}
