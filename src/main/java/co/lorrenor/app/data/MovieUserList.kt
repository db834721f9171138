/*
 * Serializable list summary holding counts, viewer flags, cover strings and a ListOwner; since
 * every field has a default, any key left out of the input still decodes.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MovieUserList(
    val id: Int = 0,
    val title: String = "",
    val items_count: Int = 0,
    val likes: Int = 0,
    val saves: Int = 0,
    val viewer_liked: Boolean = false,
    val viewer_saved: Boolean = false,
    val covers: List<String> = emptyList(),
    val owner: ListOwner = ListOwner()
)
