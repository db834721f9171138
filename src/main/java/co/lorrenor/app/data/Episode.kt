/*
 * Serializable episode record where every field has a default, so absent keys decode.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Episode(
    val id: Int = 0,
    val episode_number: Int = 0,
    val title: String = "",
    val duration_minutes: Int? = null
)
