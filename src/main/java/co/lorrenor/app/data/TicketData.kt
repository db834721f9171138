/*
 * Serializable registration ticket string with an expires_in integer; both fields are optional
 * when decoding.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketData(val registration_ticket: String = "", val expires_in: Int = 0)
