package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/** Names the thread; up_to optionally bounds a read receipt. */
@Serializable
data class DmThreadRequest(val thread_id: Int, val up_to: Int? = null)
