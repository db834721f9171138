/*
 * Serializable pair of a thread id and an optional peer.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept missing fields, giving thread_id 0 and user null.
 */
@Serializable
data class DirectStartData(
    val thread_id: Int = 0,
    val user: DirectPeer? = null,
)
