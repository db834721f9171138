/*
 * Serializable request pairing a ticket id with message text; neither field has a default.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketReplyRequest(val ticket_id: Int, val message: String)
