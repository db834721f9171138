package co.lorrenor.app.data

import kotlinx.serialization.Serializable

// ── Notifications ──────────────────────────────────────────────────────────
@Serializable
data class NotificationsData(
    val items: List<NotificationItem> = emptyList(),
    val unread_count: Int = 0
)
