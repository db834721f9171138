/*
 * Holds one decoded snapshot of a watch room's state: the room, playback, members, requests,
 * messages and a RoomMe value.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills any missing key; capacity falls
 * back to 7 and is_chat_enabled to true.
 */
@Serializable
data class RoomStateResponse(
    val room: WatchRoom = WatchRoom(),
    val room_status: String = "",
    val server_time: Long = 0,
    val server_ms: Long = 0,
    val is_series: Boolean = false,
    val series_catalog: WpCatalog? = null,
    val is_private: Boolean = false,
    val is_chat_enabled: Boolean = true,
    val stream_asset_id: Int = 0,
    val episode_id: Int? = null,
    val host_absent: Boolean = false,
    val host_absent_message: String = "",
    val playback: WpPlayback = WpPlayback(),
    val members: List<WatchMember> = emptyList(),
    val occupied: Int = 0,
    val capacity: Int = 7,
    val requests: List<UserCardDto> = emptyList(),
    val messages: List<WatchMessage> = emptyList(),
    val me: RoomMe = RoomMe(),
)
