/*
 * Serializable note tied to a movie card; every field has a default, so absent keys still decode.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyNoteItem(
    val note: String = "",
    val updated_at: String = "",
    val updated_fa: String = "",
    val movie: MovieCard = MovieCard(),
)
