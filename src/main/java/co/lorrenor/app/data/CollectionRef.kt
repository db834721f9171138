/*
 * Serializable collection record holding its movie cards; every property has a default, so
 * decoding still works when keys are missing.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CollectionRef(
    val id: Int = 0,
    val title: String = "",
    val slug: String = "",
    val movies: List<MovieCard> = emptyList()
)
