/*
 * Serializable wrapper around a SupportTicket list that decodes to an empty list when items is
 * absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketsData(val items: List<SupportTicket> = emptyList())
