/*
 * Serializable payload for posting a movie comment, with the spoiler flag and parent id given
 * defaults.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentPostRequest(
    val movie_id: Int,
    val body: String,
    val is_spoiler: String = "0",
    val parent_id: Int = 0
)
