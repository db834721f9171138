package co.lorrenor.app.data

import kotlinx.serialization.Serializable

// ─── Direct messages ──────────────────────────────────────────────────────

@Serializable
data class DirectMessage(
    val id: Int = 0,
    val sender_id: Int = 0,
    val is_mine: Boolean = false,
    val body: String? = null,
    val deleted: Boolean = false,
    val edited: Boolean = false,
    val reply_to: ReplySnippet? = null,
    val media_tags: List<MediaTag> = emptyList(),
    val reactions: List<MessageReaction> = emptyList(),
    val created_at: String = "",
)
