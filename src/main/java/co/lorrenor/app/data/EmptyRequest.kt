/*
 * Serializable request body whose only field, ok, defaults to 1.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmptyRequest(
    val ok: Int = 1
)
