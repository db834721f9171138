/*
 * Describes whether one asset can stream, with its variants and text tracks; defaults let missing
 * keys decode, and only duration may be null.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AvailabilityData(
    val asset_id: Int = 0,
    val stream_ready: Boolean = false,
    val reason_code: String = "",
    val duration_seconds: Int? = null,
    val intro_end_seconds: Int = 0,
    val has_subtitles: Boolean = false,
    val variants: List<Variant> = emptyList(),
    val text_tracks: List<TextTrack> = emptyList(),
)
