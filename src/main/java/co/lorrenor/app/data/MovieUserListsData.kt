/*
 * Wraps a serializable list of MovieUserList entries, which defaults to empty when the field is
 * absent from input.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MovieUserListsData(
    val lists: List<MovieUserList> = emptyList(),
)
