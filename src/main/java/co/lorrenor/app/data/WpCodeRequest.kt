/*
 * Serializable payload that wraps a single code string, with no other fields.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpCodeRequest(
    val code: String,
)
