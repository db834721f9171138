package co.lorrenor.app.data

import kotlinx.serialization.Serializable

// ─── Payment ───

@Serializable
data class PaymentStatusData(
    val paid: Boolean = false,
    val state: String = "",
    val status_message: String = ""
)
