/*
 * Deserializable list of discover users; a missing items field becomes empty.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DiscoverData(
    val items: List<DiscoverUser> = emptyList(),
)
