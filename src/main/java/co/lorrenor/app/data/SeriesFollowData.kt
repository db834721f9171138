/*
 * Serializable follow state per movie id; missing keys decode to 0 and false.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SeriesFollowData(
    val movie_id: Int = 0,
    val following: Boolean = false,
)
