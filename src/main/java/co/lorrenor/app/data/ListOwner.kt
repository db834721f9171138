/*
 * Serializable user summary whose snake_case properties match JSON keys, and whose defaults fill
 * in any absent keys.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListOwner(
    val id: Int = 0,
    val username: String = "",
    val display_name: String = "",
    val avatar_url: String = "",
)
