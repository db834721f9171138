/*
 * Serializable user record; each property has a default, so keys absent from input decode to that
 * default.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: Int = 0,
    val username: String = "",
    val display_name: String = "",
    val is_admin: Boolean = false,
    val avatar_url: String? = null,
    val phone_verified: Boolean = false,
    val created_at: String = "",
)
