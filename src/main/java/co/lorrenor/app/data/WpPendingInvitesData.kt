/*
 * Serializable snapshot of pending invites, host requests and reactions, plus a count, active room
 * and stream flags.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys; note viewer_has_stream falls back
 * to true.
 */
@Serializable
data class WpPendingInvitesData(
    val items: List<WpPendingInvite> = emptyList(),
    val host_requests: List<WpHostRequest> = emptyList(),
    val reactions: List<LiveReaction> = emptyList(),
    val count: Int = 0,
    val active_room: String? = null,
    val viewer_has_stream: Boolean = true,
    val subscription_message: String = "",
)
