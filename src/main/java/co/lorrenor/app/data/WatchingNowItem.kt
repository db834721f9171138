/*
 * Serializable record of one watching-now entry; every field has a default, so keys missing from
 * the input decode to those defaults.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WatchingNowItem(
    val kind:         String = "party",
    val id:           Int    = 0,
    val username:     String = "",
    val display_name: String = "",
    val avatar_url:   String = "",
    val room_code:    String = "",
    val room_status:  String = "",
    val movie:        WatchMovie = WatchMovie()
)
