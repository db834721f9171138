/*
 * Serializable payload pairing a ticket with a code; neither has a default, so both are required.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TwoFaVerifyRequest(
    val ticket: String,
    val code: String,
)
