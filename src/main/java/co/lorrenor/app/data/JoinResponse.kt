/*
 * Status and WatchRoom reply; absent fields fall back to empty defaults.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable data class JoinResponse(val status: String = "", val room: WatchRoom = WatchRoom())
