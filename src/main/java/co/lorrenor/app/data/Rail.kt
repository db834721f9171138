/*
 * Serializable titled row of movie cards, identified by key and type.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing any of them still decodes.
 */
@Serializable data class Rail(
    val key: String = "",
    val type: String = "movie_row",
    val title: String = "",
    val items: List<MovieCard> = emptyList(),
)
