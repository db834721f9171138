/*
 * Serializable invite record: room code, status, invite time, host card, movie, and busy flag.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so decoding tolerates missing keys.
 */
@Serializable
data class WpPendingInvite(
    val room_code: String = "",
    val room_status: String = "",
    val invited_at: String = "",
    val host: UserCardDto = UserCardDto(),
    val movie: WatchMovie = WatchMovie(),
    val busy: Boolean = false,
)
