/*
 * Serializable payload naming a list and a movie by integer id.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoveFromListRequest(val list_id: Int, val movie_id: Int)
