/*
 * Holds one encoded rendition of a media item as a kotlinx-serializable record, with its quality,
 * codec, bitrate and timing details.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes; absent numeric fields
 * become null rather than zero.
 */
@Serializable
data class Variant(
    val id: Int = 0,
    val quality_label: String = "",
    val kind: String = "sdr",
    val width: Int? = null,
    val height: Int? = null,
    val bitrate_kbps: Int? = null,
    val is_default: Boolean = false,
    val video_codec: String = "",
    val video_profile: String = "",
    val bit_depth: Int? = null,
    val frame_rate: Double? = null,
    val audio_codec: String = "",
    val audio_channels: Int? = null,
    val peak_kbps: Int? = null,
    val max_segment_seconds: Double? = null,
    val codecs: String = "",
    val measured: Boolean = false,
)
