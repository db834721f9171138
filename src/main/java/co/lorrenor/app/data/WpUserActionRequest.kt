/*
 * Serializable payload pairing an integer room id with an integer user id.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpUserActionRequest(
    val room_id: Int,
    val user_id: Int
)
