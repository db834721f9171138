/*
 * Holds one watch room's state for kotlinx.serialization; every property has a default, so an
 * absent key decodes to it, e.g. playback_rate 1.0 and is_chat_enabled true.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WatchRoom(
    val id: Int = 0,
    val room_code: String = "",
    val status: String = "",
    val is_private: Boolean = false,
    val is_chat_enabled: Boolean = true,
    val max_members: Int = 0,
    val position_seconds: Double = 0.0,
    val playback_rate: Double = 1.0,
    val seconds_since_host_sync: Double = 0.0,
    val started_at: String = "",
    val member_count: Int = 0,
    val is_host: Boolean = false,
    val movie: WatchMovie = WatchMovie(),
    val host: UserCardDto? = null,
)
