/*
 * Serializable media summary whose defaults let sparse payloads decode.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaTag(
    val media_id: Int = 0,
    val media_type: String = "movie",
    val title: String = "",
    val year: String = "",
    val rating: String = "",
    val poster_url: String? = null,
    val slug: String = "",
    val available: Boolean = true
)
