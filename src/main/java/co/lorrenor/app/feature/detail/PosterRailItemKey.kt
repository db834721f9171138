/*
 * Keys each rail item by calling the supplied function with its index and card.
 */
package co.lorrenor.app.feature.detail

import co.lorrenor.app.data.MovieCard

private class PosterRailItemKey(
    private val key: (Int, MovieCard) -> Any,
    private val items: List<MovieCard>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
