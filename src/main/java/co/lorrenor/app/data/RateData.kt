/*
 * Serializable rating figures per movie; any field missing from input decodes as zero.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RateData(
    val movie_id: Int = 0,
    val user_rating: Int = 0,
    val average: Double = 0.0,
    val count: Int = 0,
)
