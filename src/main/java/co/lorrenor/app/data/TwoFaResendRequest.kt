/*
 * Serializable payload with a single required ticket string, encoded under the key `ticket`.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TwoFaResendRequest(
    val ticket: String,
)
