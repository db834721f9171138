/*
 * Holds one serializable entry with a title, poster, type label and playback progress, with
 * position and duration in seconds.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still works when a key is absent, and each key is the
 * property name unchanged.
 */
@Serializable
data class ContinueItem(
    val stream_asset_id: Int = 0,
    val movie_id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val subtitle: String = "",
    val poster_url: String = "",
    val type_label: String = "",
    val progress_percent: Double = 0.0,
    val last_position_seconds: Int = 0,
    val duration_seconds: Int = 0,
    val remaining_label: String = "",
)
