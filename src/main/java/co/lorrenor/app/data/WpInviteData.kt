/*
 * Bundles invite results, room members and seat occupancy into one serializable payload.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Absent fields fall back to empty lists, zero occupied and capacity 7.
 */
@Serializable data class WpInviteData(val results: List<WpInviteResult> = emptyList(),
    val members: List<WatchMember> = emptyList(), val occupied: Int = 0, val capacity: Int = 7)
