/*
 * Serializable ticket detail pairing a header with its messages; absent fields decode to defaults.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketDetailData(
    val ticket: TicketHead = TicketHead(),
    val messages: List<TicketMessage> = emptyList(),
)
