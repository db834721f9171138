/*
 * Serializable rating pair whose average stays null and count stays zero when the input leaves
 * them out.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MovieRating(
    val average: Double? = null,
    val count: Int = 0
)
