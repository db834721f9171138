/*
 * Serializable payload carrying one ticket id; the property name ticket_id is the serialized key.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketIdRequest(val ticket_id: Int)
