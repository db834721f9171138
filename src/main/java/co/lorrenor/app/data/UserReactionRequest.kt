package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/** Тело запроса */
@Serializable
data class UserReactionRequest(
    val user_id: Int,
    val reaction_type: String
)
