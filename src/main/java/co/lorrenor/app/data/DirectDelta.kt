/*
 * Serializable update whose property names are its JSON keys; absent keys decode to defaults of
 * false, zero, "accepted" or an empty string.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DirectDelta(
    val has_new: Boolean = false,
    val max_id: Int = 0,
    val peer_read_up_to_id: Int = 0,
    val peer_typing: Boolean = false,
    val state: String = "accepted",
    val peer_state: String = "accepted",
    val peer_online: Boolean = false,
    val peer_last_seen: String = "",
)
