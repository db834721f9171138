/*
 * Serializable season with its episodes; defaults let decoding tolerate missing keys.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Season(
    val id: Int = 0,
    val season_number: Int = 0,
    val title: String = "",
    val episodes: List<Episode> = emptyList(),
)
