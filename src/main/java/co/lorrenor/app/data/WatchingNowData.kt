/*
 * Serializable holder for watching-now items; a missing list decodes as empty.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WatchingNowData(
    val items: List<WatchingNowItem> = emptyList()
)
