/*
 * Serializable request carrying a message id and a scope string.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is missing.
 */
@Serializable
data class DmDeleteRequest(
    val message_id: Int,
    val scope: String,
)
