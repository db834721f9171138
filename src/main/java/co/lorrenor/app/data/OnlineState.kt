/*
 * Serializable pair of online flags; each defaults to false when missing.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OnlineState(
    val visible: Boolean = false,
    val is_online: Boolean = false
)
