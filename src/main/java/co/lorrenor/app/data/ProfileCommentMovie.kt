/*
 * Serializable movie summary; defaults let decoding tolerate missing keys, with type falling back
 * to movie.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileCommentMovie(
    val slug: String = "",
    val title: String = "",
    val type: String = "movie",
    val poster_url: String = "",
)
