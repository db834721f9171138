/*
 * Holds one profile comment as a serializable model with its text, reaction and reply counts,
 * nested replies and related movie.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding fills absent keys instead of failing, and the
 * snake_case names serve directly as the keys.
 */
@Serializable
data class ProfileComment(
    val id: Int = 0,
    val body: String = "",
    val is_spoiler: Boolean = false,
    val time_label: String = "",
    val likes_count: Int = 0,
    val dislikes_count: Int = 0,
    val replies_count: Int = 0,
    val replies: List<ProfileCommentReply> = emptyList(),
    val movie: ProfileCommentMovie = ProfileCommentMovie(),
)
