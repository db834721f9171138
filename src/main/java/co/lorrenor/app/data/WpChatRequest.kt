/*
 * Serializable payload that sends a message body to a room given by number, with kind defaulting
 * to "chat".
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpChatRequest(
    val room_id: Int,
    val body: String,
    val kind: String = "chat"
)
