/*
 * Serializable relationship state between accounts; every field has a default, so decoding accepts
 * payloads that omit any key.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Relationship(
    val following_status: String = "none",
    val follows_me: Boolean = false,
    val is_blocked: Boolean = false,
    val follow_lists_visible: Boolean = false,
    val allow_reactions: Boolean = true,
    val followed_by: List<String> = emptyList(),
)
