/*
 * Serializable record of one content request; every field has a default, so input lacking a key
 * still decodes.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContentRequestItem(
    val id: Int = 0,
    val title: String = "",
    val notes: String = "",
    val status: String = "pending",
    val admin_note: String = "",
    val celebrate: Boolean = false,
    val movie: RequestMovie? = null,
    val created_fa: String = "",
)
