/*
 * Serializable request body carrying a list id, a title and a visibility string.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateListRequest(val id: Int, val title: String, val visibility: String)
