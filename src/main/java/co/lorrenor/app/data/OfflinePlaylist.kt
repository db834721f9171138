/*
 * Holds a playlist string, a string-to-string urls map and two numeric limits, decoded by
 * kotlinx.serialization under the snake_case keys given.
 */
package co.lorrenor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let any absent key decode as empty or zero.
 */
@Serializable
data class OfflinePlaylist(
    @SerialName("playlist") val playlist: String = "",
    @SerialName("urls") val urls: Map<String, String> = emptyMap(),
    @SerialName("ttl_seconds") val ttl_seconds: Int = 0,
    @SerialName("entitled_until") val entitled_until: Long = 0L,
)
