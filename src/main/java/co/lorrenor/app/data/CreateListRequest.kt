/*
 * Serializable payload of a title, an optional description and a visibility that defaults to
 * public.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateListRequest(
    val title: String,
    val description: String = "",
    val visibility: String = "public",
)
