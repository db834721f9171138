/*
 * Serializable title record; every field has a default, so decoding tolerates missing keys and
 * leaves episode_id null.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpTitleItem(
    val movie_id: Int = 0,
    val asset_id: Int = 0,
    val episode_id: Int? = null,
    val title: String = "",
    val type: String = "movie",
    val year: Int = 0,
    val poster_url: String = ""
)
