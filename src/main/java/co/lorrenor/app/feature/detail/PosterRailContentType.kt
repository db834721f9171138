/*
 * Gives every rail index a null content type; indexing first rejects out-of-range positions.
 */
package co.lorrenor.app.feature.detail

import co.lorrenor.app.data.MovieCard

private class PosterRailContentType(private val items: List<MovieCard>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
