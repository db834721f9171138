/*
 * Serializable request body pairing a message id with an emoji string.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DmReactRequest(
    val message_id: Int,
    val emoji: String,
)
