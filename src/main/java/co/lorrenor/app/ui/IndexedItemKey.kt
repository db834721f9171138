package co.lorrenor.app.ui

import co.lorrenor.app.data.MovieCard

// Item key for each result, computed from its index and card.
class IndexedItemKey(
    val key: (Int, MovieCard) -> Any,
    val items: List<MovieCard>,
) : (Int) -> Any {
    /**
     * Keys must be distinct per item; i must be within items.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
