/*
 * Serializable wrapper around a list of InterestItem; a missing list decodes as empty.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InterestSearchData(
    val items: List<InterestItem> = emptyList()
)
