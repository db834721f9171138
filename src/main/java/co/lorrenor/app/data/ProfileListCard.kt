package co.lorrenor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One list shown as a card: its title, how many items it holds, and the cover artwork URLs.
 */
@Serializable
data class ProfileListCard(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    val visibility: String = "public",
    val item_count: Int = 0,
    @SerialName("cover_urls") val covers: List<String> = emptyList(),
    /** How many people liked this list, and whether the current user did. */
    val like_count: Int = 0,
    val is_liked: Boolean = false,
)
