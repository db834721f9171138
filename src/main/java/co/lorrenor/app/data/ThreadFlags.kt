/*
 * Serializable set of three thread states, each false unless the decoded input sets it.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ThreadFlags(
    val is_archived: Boolean = false,
    val is_pinned: Boolean = false,
    val is_muted: Boolean = false
)
