/*
 * Holds one profile list and its movie cards, decoded through kotlinx.serialization.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode instead of failing.
 */
@Serializable
data class ProfileListDetail(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    val visibility: String = "public",
    val item_count: Int = 0,
    val like_count: Int = 0,
    val is_liked: Boolean = false,
    val is_owner: Boolean = false,
    val items: List<MovieCard> = emptyList()
)
