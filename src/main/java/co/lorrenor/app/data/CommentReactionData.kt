/*
 * Serializable reaction state and counts for one comment; every field has a default, so absent
 * JSON keys still decode.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentReactionData(
    val comment_id: Int = 0,
    val my_reaction: String = "",
    val likes: Int = 0,
    val dislikes: Int = 0
)
