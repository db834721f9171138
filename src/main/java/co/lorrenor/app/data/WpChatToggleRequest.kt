/*
 * Serializable payload that turns chat on or off for one room, given by its numeric id.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpChatToggleRequest(
    val room_id: Int,
    val enabled: Boolean,
)
