/*
 * Serializable rating submission; neither field has a default, so decoding needs both.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RateRequest(
    val movie_id: Int,
    val rating: Int,
)
