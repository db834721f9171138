package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Reply of the read and summary calls: the unread count left.
 */
@Serializable
class UnreadData(val unread_count: Int = 0)
