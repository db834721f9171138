/*
 * Serializable reset ticket and expiry, whose defaults let either key be absent when decoding.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ResetTicketData(
    val reset_ticket: String = "",
    val expires_in: Int = 0
)
