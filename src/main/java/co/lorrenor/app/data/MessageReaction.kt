/*
 * Serializable reaction record whose fields all have defaults, so JSON with absent keys still
 * decodes.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageReaction(
    val emoji: String = "",
    val count: Int = 0,
    val mine: Boolean = false,
)
