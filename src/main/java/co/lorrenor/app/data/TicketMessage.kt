/*
 * Serializable message record whose defaults let absent JSON keys decode as false or empty
 * strings.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketMessage(
    val from_support: Boolean = false,
    val body: String = "",
    val created_fa: String = "",
)
