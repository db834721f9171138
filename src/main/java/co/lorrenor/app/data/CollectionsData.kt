/*
 * Serializable wrapper around a list of collection cards, which decodes to an empty list when
 * items is absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CollectionsData(
    val items: List<CollectionCard> = emptyList()
)
