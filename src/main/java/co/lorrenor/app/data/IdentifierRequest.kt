/*
 * Serializable payload that wraps one identifier string for kotlinx.serialization encoding.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class IdentifierRequest(
    val identifier: String
)
