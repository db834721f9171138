/*
 * Serializable request selecting a room's movie and asset, with the episode defaulting to 0.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpSwitchMovieRequest(
    val room_id: Int,
    val movie_id: Int,
    val asset_id: Int,
    val episode_id: Int = 0,
)
