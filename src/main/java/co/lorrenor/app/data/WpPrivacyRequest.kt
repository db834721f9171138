/*
 * Serializable request pairing a room id with a private flag.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpPrivacyRequest(
    val room_id: Int,
    val `private`: Boolean
)
