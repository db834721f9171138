/*
 * Wraps a single WatchRoom; a payload without a room field decodes to WatchRoom().
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RoomResponse(val room: WatchRoom = WatchRoom())
