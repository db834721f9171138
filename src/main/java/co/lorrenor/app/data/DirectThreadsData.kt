/*
 * Deserializable list of direct threads plus an archived count; both default when absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DirectThreadsData(
    val items: List<DirectThread> = emptyList(),
    val archived_count: Int = 0,
)
