/*
 * Serializable request record for one movie_id with a count; absent fields decode as zero or
 * false.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EpisodeRequestData(
    val movie_id: Int = 0,
    val requested: Boolean = false,
    val count: Int = 0,
    val following: Boolean = false,
)
