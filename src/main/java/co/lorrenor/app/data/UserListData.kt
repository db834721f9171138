/*
 * Holds a serializable list of user cards.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * A missing items field decodes to an empty list.
 */
@Serializable
data class UserListData(
    val items: List<UserCardDto> = emptyList()
)
