/*
 * Wraps a serializable list of MovieCard items, which defaults to empty when the field is absent
 * from input.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MoviesData(
    val items: List<MovieCard> = emptyList(),
)
