package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/** Request body identifying a list by its id. */
@Serializable
data class ListIdRequest(val id: Int)
