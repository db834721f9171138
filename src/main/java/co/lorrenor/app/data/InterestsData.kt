/*
 * Serializable genre, actor and director InterestItem lists, each empty when its key is absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InterestsData(
    val genre: List<InterestItem> = emptyList(),
    val actor: List<InterestItem> = emptyList(),
    val director: List<InterestItem> = emptyList()
)
