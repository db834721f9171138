/*
 * Serializable profile tallies; any count absent from the decoded input defaults to zero.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileCounts(
    val followers: Int = 0,
    val following: Int = 0,
    val pending_requests: Int = 0,
)
