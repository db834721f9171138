/*
 * Serializable request for creating content: title is required, and notes has a default.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateContentRequest(val title: String, val notes: String = "")
