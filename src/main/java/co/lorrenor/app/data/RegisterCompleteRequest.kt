/*
 * Serializable payload that finishes registration with a ticket, credentials and device identity.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterCompleteRequest(
    val registration_ticket: String,
    val username: String,
    val password: String,
    val device_uuid: String,
    val device_name: String? = null,
)
