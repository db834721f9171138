package co.lorrenor.app.feature.push

import kotlinx.serialization.Serializable

/**
 * Payload of the push feed.
 *
 *  - [cursor] — watermark for the next sync.
 *  - [user] — user id the feed belongs to.
 *  - [items] — the pushed items.
 *  - [active] — content_type strings that exist for this user.
 *
 * Every field has a default, so any of them may be absent from the payload.
 */
@Serializable
data class PushFeedData(
    val cursor: String = "",
    val user: Int = 0,
    val items: List<PushItem> = emptyList(),
    val active: List<String> = emptyList(),
)
