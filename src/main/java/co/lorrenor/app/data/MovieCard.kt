/*
 * Holds one movie or series entry as a serializable value, with titles, ratings, artwork links and
 * flags for wishlist and stream status.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in any absent key; year, rating and duration
 * stay null when missing.
 */
@Serializable
data class MovieCard(
    val id: Int = 0, val slug: String = "", val type: String = "movie", val is_series: Boolean = false,
    val title: String = "", val title_fa: String = "", val title_en: String = "",
    val year: Int? = null, val imdb_rating: Double? = null, val duration_minutes: Int? = null,
    val description_short: String = "", val poster_url: String = "", val backdrop_url: String = "",
    val in_wishlist: Boolean = false, val stream_is_ready: Boolean = false, val is_current: Boolean = false,
    val update_label: String = "",
)
