/*
 * Serializable request body pairing a list id with a movie id.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AddToListRequest(val list_id: Int, val movie_id: Int)
