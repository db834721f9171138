/*
 * Serializable record for one watchable title; every field has a default, so kotlinx decoding
 * accepts input lacking any key.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * The three nullable episode fields stay null unless the input supplies them.
 */
@Serializable
data class WatchMovie(
    val movie_id: Int = 0,
    val stream_asset_id: Int = 0,
    val episode_id: Int? = null,
    val slug: String = "",
    val season_number: Int? = null,
    val episode_number: Int? = null,
    val title: String = "",
    val type: String = "movie",
    val poster_url: String = "",
    val version: String = "original",
    val other_version_asset_id: Int = 0,
)
