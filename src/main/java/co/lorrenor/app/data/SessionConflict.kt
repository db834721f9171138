/*
 * Serializable device and last-seen strings, the value type of SessionSignals.displaced.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults make both fields optional when decoding.
 */
@Serializable
data class SessionConflict(
    val device: String = "",
    val last_seen_at: String = "",
)
