/*
 * Serializable wrapper for a list of title items; a missing items key decodes to an empty list.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpTitlesData(
    val items: List<WpTitleItem> = emptyList()
)
