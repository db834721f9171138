/*
 * Serializable user record with follow flags; every field has a default, so absent keys still
 * decode.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OnlineUser(
    val id: Int = 0,
    val username: String = "",
    val display_name: String = "",
    val avatar_url: String = "",
    val is_following: Boolean = false,
    val follows_me: Boolean = false
)
