/*
 * Serializable catalog of seasons; a missing seasons key decodes to an empty list.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpCatalog(val seasons: List<WpCatalogSeason> = emptyList())
