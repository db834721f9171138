/*
 * Serializable holder for a friends list; a missing field decodes as an empty list.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendsData(
    val friends: List<FriendItem> = emptyList(),
)
