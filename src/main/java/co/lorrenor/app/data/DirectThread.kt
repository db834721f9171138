/*
 * Describes one direct-message thread with its peer, latest message, read state and action flags,
 * for kotlinx serialization.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks any of these keys still decodes.
 */
@Serializable
data class DirectThread(
    val thread_id: Int = 0,
    val last_message_at: String = "",
    val user: DirectPeer = DirectPeer(),
    val last_message: LastMessage? = null,
    // Read state
    val last_message_read: Boolean = false,
    val unread_count: Int = 0,
    // Thread actions
    val is_pinned: Boolean = false,
    val is_muted: Boolean = false,
    val is_archived: Boolean = false,
    val is_unread_flagged: Boolean = false,
)
