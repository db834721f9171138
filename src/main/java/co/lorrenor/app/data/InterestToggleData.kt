/*
 * Serializable toggle state; every field has a default, so absent keys still decode.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InterestToggleData(
    val active: Boolean = false,
    val type: String = "",
    val id: Int = 0
)
