/*
 * Serializable genre record whose absent fields take their declared defaults, with type falling
 * back to "both".
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Genre(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    val type: String = "both",
)
