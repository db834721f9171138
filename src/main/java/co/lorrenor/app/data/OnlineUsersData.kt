/*
 * Serializable wrapper holding the list of online users.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * A missing users field decodes to an empty list instead of failing.
 */
@Serializable
data class OnlineUsersData(
    val users: List<OnlineUser> = emptyList()
)
