/*
 * Serializable invite payload: one room id plus the user ids to invite.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpInviteRequest(
    val room_id: Int,
    val user_ids: List<Int>,
)
