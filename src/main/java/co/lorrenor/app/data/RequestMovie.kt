package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * The title a fulfilled content request points at; absent keys decode as empty.
 */
@Serializable
data class RequestMovie(
    val slug: String = "",
    val title: String = "",
)
