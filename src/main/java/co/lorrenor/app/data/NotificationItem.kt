package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as empty, unread, with no target.
 */
@Serializable
data class NotificationItem(
    val title: String = "",
    val body: String = "",
    val created_at: String = "",
    val is_read: Boolean = false,
    val target: NotificationTarget = NotificationTarget(),
)
