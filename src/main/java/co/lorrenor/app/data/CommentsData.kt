/*
 * Serializable wrapper holding a comment list, which is empty when the key is missing.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentsData(
    val comments: List<CommentItem> = emptyList(),
)
