/*
 * Serializable reply record; defaults make each field optional when decoded, and snake_case
 * property names serve as keys.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileCommentReply(
    val id: Int = 0,
    val username: String = "",
    val display_name: String = "",
    val avatar_url: String = "",
    val body: String = "",
    val time_label: String = "",
)
