/*
 * Builds each item key by passing key the index and items[index]; bad indexes throw.
 */
package co.lorrenor.app.feature.detail

import co.lorrenor.app.data.MovieUserList

class UserListsRailItemKey(
    private val key: Function2<Int, MovieUserList, Any>,
    private val items: List<MovieUserList>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = this.key(index, items[index])
}
