/*
 * Serializable WatchRoom with target and movie details; every field has a default, so absent keys
 * still decode.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpWatchTogetherData(
    val room: WatchRoom = WatchRoom(),
    val target_name: String = "",
    val target_has_stream: Boolean = true,
    val target_username: String = "",
    val movie_title: String = ""
)
