/*
 * Serializable like state: an active flag and a like count, each defaulting when absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListLikeData(
    val active: Boolean = false,
    val like_count: Int = 0,
)
