/*
 * Serializable single movie id; lacking a default, decoding requires that key.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SeriesFollowRequest(val movie_id: Int)
