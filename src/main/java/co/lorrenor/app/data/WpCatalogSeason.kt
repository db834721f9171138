/*
 * Serializable season that holds its episodes; a missing episodes key decodes as an empty list.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpCatalogSeason(
    val season_number: Int = 0,
    val title: String = "",
    val episodes: List<WpCatalogEpisode> = emptyList(),
)
