/*
 * Serializable wishlist state for one movie; any field missing from the input decodes as zero or
 * false.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WishlistData(
    val movie_id: Int = 0,
    val in_wishlist: Boolean = false,
    val wishlist_count: Int = 0
)
