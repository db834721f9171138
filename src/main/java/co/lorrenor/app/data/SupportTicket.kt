/*
 * Summary record of one support ticket; every field has a default, so decoding tolerates missing
 * keys.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys unchanged, hence the snake_case.
 */
@Serializable
data class SupportTicket(
    val id: Int = 0,
    val subject: String = "",
    val status: String = "open",
    val last_actor: String = "user",
    val unread: Boolean = false,
    val messages_count: Int = 0,
    val created_fa: String = "",
    val updated_fa: String = "",
)
