/*
 * Serializable request body pairing a code string with a payload string.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpControlRequest(
    val code: String,
    val payload: String,
)
