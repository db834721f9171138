/*
 * Serializable payload with a reset ticket, a new password and its confirmation.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ResetCompleteRequest(
    val reset_ticket: String,
    val password: String,
    val password_confirm: String
)
