/*
 * Holds a stream session's playback key, expiry, manifest path, timing marks, variants and text
 * tracks as one serializable value.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any missing field with that default.
 */
@Serializable
data class StreamSessionData(
    val playback_key: String = "",
    val asset_id: Int = 0,
    val expires_at: String = "",
    val heartbeat_interval_seconds: Int = 25,
    val manifest_path: String = "",
    val duration_seconds: Int = 0,
    val intro_end_seconds: Int = 0,
    val resume_seconds: Int = 0,
    val variants: List<Variant> = emptyList(),
    val text_tracks: List<TextTrack> = emptyList(),
    val version: String = "original",
)
