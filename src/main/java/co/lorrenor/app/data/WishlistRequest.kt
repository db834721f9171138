/*
 * Serializable body that carries only the id of the movie for a wishlist request.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WishlistRequest(
    val movie_id: Int
)
