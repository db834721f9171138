/*
 * Serializable type-and-id pair; with no defaults, both fields must be present.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InterestToggleRequest(
    val type: String,
    val id: Int
)
