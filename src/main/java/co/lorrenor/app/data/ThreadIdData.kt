/*
 * Serializable pairing of a thread id with its last read message id, both defaulting to zero.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ThreadIdData(val thread_id: Int = 0, val last_read_message_id: Int = 0)
