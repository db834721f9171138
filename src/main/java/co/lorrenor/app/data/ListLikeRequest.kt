/*
 * Serializable payload with one required integer id; decoding fails if id is missing.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListLikeRequest(val id: Int)
