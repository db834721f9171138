/*
 * Serializable pair of availability and following flags; each decodes as false when absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EpisodeBell(
    val available: Boolean = false,
    val following: Boolean = false,
)
