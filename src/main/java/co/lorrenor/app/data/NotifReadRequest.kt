/*
 * Serializable request body with an optional id and an optional all flag, both defaulting to null.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NotifReadRequest(
    val id: Int? = null,
    val all: Boolean? = null,
)
