/*
 * Serializable friend entry; fields missing when decoding default to id 0 and empty strings.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendItem(
    val id: Int = 0,
    val username: String = "",
    val display_name: String = "",
    val avatar_url: String = "",
)
