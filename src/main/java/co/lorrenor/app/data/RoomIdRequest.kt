/*
 * Serializable wrapper holding one integer room id, encoded under the key room_id.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RoomIdRequest(
    val room_id: Int
)
