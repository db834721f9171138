/*
 * Serializable playback state; defaults fill absent keys when decoding, giving lobby status at
 * position zero.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpPlayback(
    val status: String = "lobby",
    val position_seconds: Double = 0.0,
    val elapsed_since_sync: Double = 0.0,
    val playback_rate: Double = 1.0,
    val host_buffering: Boolean = false
)
