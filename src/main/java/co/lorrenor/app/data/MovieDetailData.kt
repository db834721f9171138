/*
 * Serializable wrapper around one MovieDetail, which falls back to MovieDetail() when the key is
 * absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MovieDetailData(
    val movie: MovieDetail = MovieDetail(),
)
