/*
 * Serializable payload naming a room and asset; episode_id is 0 unless the caller sets it.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable data class WpSwitchEpisodeRequest(
    val room_id:    Int,
    val asset_id:   Int,
    val episode_id: Int = 0,
)
