/*
 * Serializable reaction holding a type, a label and a sender card, with a default for every field
 * when its key is absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LiveReaction(
    val id: Int = 0,
    val type: String = "",
    val label: String = "",
    val sender: UserCardDto = UserCardDto(),
)
