/*
 * Serializable list of friends plus a subscription URL, both empty when their keys are absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WatchFriendsData(
    val items: List<WatchFriend> = emptyList(),
    val subscription_url: String = "",
)
