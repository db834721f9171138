/*
 * Serializable peer profile in which every property has a default, so absent keys decode to zero,
 * empty, false or null.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DirectPeer(
    val id: Int = 0,
    val username: String = "",
    val display_name: String = "",
    val avatar_url: String? = null,
    val is_online: Boolean = false,
    val last_seen: String = ""
)
