/*
 * Holds the viewer's standing in a room; absent fields decode as not host, viewer id 0 and null
 * status.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RoomMe(
    val is_host: Boolean = false,
    val viewer_id: Int = 0,
    val member_status: String? = null,
)
