package co.lorrenor.app.data

import kotlinx.serialization.Serializable

// ─── Payout ───

@Serializable
data class PayoutProfile(
    val card_number: String = "",
    val iban: String = "",
    val holder_name: String = "",
    val is_locked: Boolean = false
)
