/*
 * Serializable bundle of user, movie, asset and episode ids; episode_id falls back to 0 when not
 * given.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpWatchTogetherRequest(
    val user_id: Int,
    val movie_id: Int,
    val asset_id: Int,
    val episode_id: Int = 0,
)
