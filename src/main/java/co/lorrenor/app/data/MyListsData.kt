/*
 * Wraps a serializable list of ProfileListCard items, which defaults to empty when the field is
 * absent from input.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyListsData(
    val items: List<ProfileListCard> = emptyList(),
)
