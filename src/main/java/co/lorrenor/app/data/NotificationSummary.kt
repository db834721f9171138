/*
 * A missing unread_count or latest decodes as zero or an empty list.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationSummary(val unread_count: Int = 0, val latest: List<NotificationItem> = emptyList())
