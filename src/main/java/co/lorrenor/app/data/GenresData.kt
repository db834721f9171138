/*
 * Serializable holder for a list of Genre entries; a missing field decodes as an empty list.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GenresData(
    val genres: List<Genre> = emptyList(),
)
