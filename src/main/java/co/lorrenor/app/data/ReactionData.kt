/*
 * Serializable reactions for one message; missing fields decode as zero or an empty list.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReactionData(
    val message_id: Int = 0,
    val reactions: List<MessageReaction> = emptyList(),
)
