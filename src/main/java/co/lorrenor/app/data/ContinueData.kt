/*
 * Serializable wrapper around a list of ContinueItem entries; a missing list decodes as empty.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContinueData(
    val items: List<ContinueItem> = emptyList(),
)
