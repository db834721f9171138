package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * A member entry; every field falls back to a default when missing from the input.
 */
@Serializable
data class WatchMember(
    val id: Int = 0,
    val username: String = "",
    val display_name: String = "",
    val avatar_url: String = "",
    val role: String = "guest",
    val member_status: String = "",
    val is_present: Boolean = false,
    val is_joined: Boolean = false
)
