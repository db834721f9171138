/*
 * Serializable history entry whose fields all have defaults, so decoding tolerates missing keys.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable data class WpHistoryItem(
    val room_code: String = "",
    val movie: WatchMovie = WatchMovie(),
    val role: String = "guest",
    val my_status: String = "",
    val at_time: String = "",
    val others: List<UserCardDto> = emptyList(),
    val rejoinable: Boolean = false,
)
