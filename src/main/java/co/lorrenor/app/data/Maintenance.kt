/*
 * Maintenance status payload; missing fields decode to disabled with an empty message.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Maintenance(
    val enabled: Boolean = false,
    val message: String = "",
)
