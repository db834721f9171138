package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/** Тело запроса */
@Serializable
data class UserReportRequest(
    val user_id: Int,
    val reason: String,
    val description: String = "",
    val context: String = ""
)
