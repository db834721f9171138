/*
 * Serializable message; defaults let absent JSON keys decode, with kind falling back to chat.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WatchMessage(
    val id: Int = 0,
    val user_id: Int? = null,
    val kind: String = "chat",
    val body: String = "",
    val created_at: String = "",
    val sender: UserCardDto? = null
)
