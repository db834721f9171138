/*
 * Serializable payload of a subject and a message, both required because neither has a default.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateTicketRequest(
    val subject: String,
    val message: String,
)
