/*
 * Holds one push notification as a serializable value: routing fields, display flags, title and
 * body text, a timestamp, a target and its message lines.
 */
package co.lorrenor.app.feature.push

import co.lorrenor.app.data.NotificationTarget
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills in any field missing from the input
 * when decoding.
 */
@Serializable
data class PushItem(
    val key: String = "",
    val kind: String = "notification",
    val type: String = "",
    val channel: String = "fp_news",
    val alert: Boolean = false,
    val group: String? = null,
    val `private`: Boolean = false,
    val timeout_min: Int = 0,
    val title: String = "",
    val body: String = "",
    val public_title: String = "",
    val at: Long = 0,
    val target: NotificationTarget = NotificationTarget(),
    val messages: List<PushLine> = emptyList(),
    val unread: Int = 0
)
