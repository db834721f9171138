/*
 * Serializable reply summary whose defaults let absent fields decode without error.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReplySnippet(val id: Int = 0, val sender_name: String = "", val preview: String = "")
