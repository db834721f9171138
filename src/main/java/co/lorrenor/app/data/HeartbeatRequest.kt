/*
 * Serializable body pairing a playback key with a fractional seconds position.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatRequest(
    val playback_key: String,
    val position_seconds: Double,
)
