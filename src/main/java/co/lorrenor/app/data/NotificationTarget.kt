package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys still decode.
 */
@Serializable
data class NotificationTarget(
    val kind: String = "none",
    val username: String = "",
    val slug: String = "",
    val code: String = "",
    val requests: Boolean = false,
    val ticket_id: Int = 0,
    val url: String = "",
    val thread_id: Int = 0,
    val user_id: Int = 0,
)
