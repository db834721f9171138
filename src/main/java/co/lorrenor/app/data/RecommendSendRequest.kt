/*
 * Serializable payload naming a movie and a receiver, with a message that defaults to an empty
 * string.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RecommendSendRequest(
    val movie_id: Int,
    val receiver_id: Int,
    val message: String = "",
)
