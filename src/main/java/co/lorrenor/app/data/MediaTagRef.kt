package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Reference to a tagged media item.
 * [media_type] defaults to "movie".
 */
@Serializable
data class MediaTagRef(
    val media_id: Int,
    val media_type: String = "movie",
)
