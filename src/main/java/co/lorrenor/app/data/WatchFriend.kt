/*
 * Serializable friend record; its property names are used directly as the snake_case keys.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to their defaults, and has_stream alone defaults to true.
 */
@Serializable
data class WatchFriend(
    val id: Int = 0,
    val username: String = "",
    val display_name: String = "",
    val avatar_url: String = "",
    val is_online: Boolean = false,
    val has_stream: Boolean = true,
    val in_room: Boolean = false,
    val member_status: String? = null,
)
