/*
 * Serializable model of one comment, holding its author, its reaction counts and an optional
 * parent id.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when a JSON key is absent.
 */
@Serializable
data class CommentItem(
    val id: Int = 0,
    val parent_id: Int? = null,
    val body: String = "",
    val is_spoiler: Boolean = false,
    val created_at: String = "",
    val likes: Int = 0,
    val dislikes: Int = 0,
    val my_reaction: String = "",
    val user: CommentUser = CommentUser(),
)
