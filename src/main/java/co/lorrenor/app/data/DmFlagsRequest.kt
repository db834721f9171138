/*
 * Serializable request naming a thread by id, with four optional Boolean flags that stay null
 * unless the caller sets them.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DmFlagsRequest(
    val thread_id: Int,
    val pinned: Boolean? = null,
    val muted: Boolean? = null,
    val archived: Boolean? = null,
    val unread: Boolean? = null,
)
