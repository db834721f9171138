/*
 * Serializable playback snapshot for a room, with position in seconds; rate defaults to 1.0 and
 * buffering to false.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpSyncRequest(
    val room_id: Int,
    val position_seconds: Double,
    val status: String,
    val rate: Double = 1.0,
    val buffering: Boolean = false,
)
