/*
 * Serializable request pairing a message_id with a body string.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DmEditRequest(val message_id: Int, val body: String)
