/*
 * Serializable episode entry whose defaults let decoding still succeed when any of these keys are
 * missing.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpCatalogEpisode(
    val episode_id: Int? = null,
    val episode_number: Int = 0,
    val title: String = "",
    val asset_id: Int? = null,
    val can_watch: Boolean = false,
)
