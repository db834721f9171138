/*
 * Serializable availability and request flags plus a count; absent fields default to false or
 * zero.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EpisodeRequestState(
    val available: Boolean = false,
    val requested: Boolean = false,
    val count: Int = 0,
)
