/*
 * Serializable ticket summary; missing fields decode to defaults, with status becoming "open".
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketHead(
    val id: Int = 0,
    val subject: String = "",
    val status: String = "open",
)
