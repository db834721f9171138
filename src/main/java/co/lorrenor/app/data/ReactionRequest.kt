/*
 * Serializable payload that pairs a comment id with a reaction string.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReactionRequest(
    val comment_id: Int,
    val reaction: String,
)
